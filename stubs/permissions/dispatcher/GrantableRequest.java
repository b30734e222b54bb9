// Stand-in for PermissionsDispatcher's GrantableRequest (not served).
package permissions.dispatcher;

public interface GrantableRequest extends PermissionRequest {
    void grant();
}
