/*
 * Robolectric tests drive the tunnel through a local TCP client on port 18014 and check results
 * through the bound input field or log messages. Teardown destroys the service and waits until no
 * IMETunnel thread remains, so the port is free for the next test.
 */
package android.inputmethodservice;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.InputBinding;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Callable;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class IMETunnelTest {
    private ServiceController<IMETunnelService> service = Robolectric.buildService(IMETunnelService.class).create();

    @After
    public void destroy() throws Exception {
        if (service != null) service.destroy();
        // IMETunnel is a Thread, so this waits for every tunnel thread to end.
        await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof IMETunnel));
    }

    private static void await(Callable<Boolean> done) throws Exception {
        // Polls every 20 ms for up to 10 seconds; a check that throws counts as not done.
        for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(20)) {
            try {
                if (done.call()) return;
            } catch (Exception e) {
            }
            assertTrue(System.currentTimeMillis() < end);
        }
    }

    private static void send(String text) throws Exception {
        // Retries until the tunnel is listening and accepts the connection.
        await(() -> {
            try (Socket host = new Socket("127.0.0.1", 18014)) {
                host.getOutputStream().write(text.getBytes("UTF-8"));
            }
            return true;
        });
    }

    private static boolean logged(String msg) {
        return ShadowLog.getLogsForTag("IMETunnel").stream().anyMatch(l -> l.msg.equals(msg));
    }

    @Test
    public void hostTypingPasteAndNextClientDropLinesWithNoField() throws Exception {
        send("lost\n");
        await(() -> logged("read data error, wait for new connect"));
        BaseInputConnection field = new BaseInputConnection(new View(service.get()), true);
        ((InputMethodService.InputMethodImpl) service.get().onCreateInputMethodInterface()).bindInput(new InputBinding(field, null, 0, 0));
        // Breaks between typed lines are dropped, while the paste-marked line keeps its newline.
        send("hello\nw\u00f6rld \u4f60\u597d\npasted{#__PASTE_FLAG__#}\n");
        await(() -> field.getEditable().toString().equals("hellow\u00f6rld \u4f60\u597dpasted\n"));
        assertThrows(ConnectException.class, () -> new Socket("127.0.0.2", 18014));
    }

    @Test
    public void stop() throws Exception {
        destroy();
        service = null;
        // This succeeds only if destroy freed the port.
        new ServerSocket(18014).close();
    }

    @Test
    public void portTaken() throws Exception {
        // Ensures the first tunnel holds the port before the second service starts.
        send("");
        Robolectric.buildService(IMETunnelService.class).create();
        await(() -> logged("can not listen"));
    }
}
