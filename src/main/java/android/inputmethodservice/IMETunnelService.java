/*
 * Ties an IMETunnel to the input method service's lifetime: it starts once the service is created
 * and closes before the service is destroyed.
 */
package android.inputmethodservice;

public class IMETunnelService extends InputMethodService {
    private IMETunnel tunnel = null;

    @Override
    public void onCreate() {
        super.onCreate();
        tunnel = new IMETunnel(this);
        tunnel.start();
    }

    @Override
    public void onDestroy() {
        tunnel.close();
        super.onDestroy();
    }
}
