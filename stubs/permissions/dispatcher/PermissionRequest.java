// Stand-in for PermissionsDispatcher's PermissionRequest (not served).
package permissions.dispatcher;

public interface PermissionRequest {
    void proceed();

    void cancel();
}
