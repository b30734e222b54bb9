// Stand-in for PermissionsDispatcher's annotation (not served); BrowseActivityPermissionsDispatcher is kept by hand.
package permissions.dispatcher;

public @interface OnPermissionDenied {
    String[] value();
}
