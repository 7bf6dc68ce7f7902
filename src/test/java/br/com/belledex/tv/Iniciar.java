/*
 * The start. Robolectric is the Android host here, and this class plays the host's part and no
 * more: it reports an installed WebView, installs the keystore stand-in (stubs/), launches the real
 * MainActivity, and posts each line of the file named by -Dchamadas, "método {options as JSON}", to
 * the bridge's androidBridge interface as the web layer's JavaScript does, printing the reply that
 * the bridge sends back to the WebView. After a play call it does the device's part: it runs the
 * activity that MainActivity started and prints its overlay, presses Back unless it closed by
 * itself, and hands its result back. The tests reuse these steps.
 *
 *   mvn -q test -Dtest=Iniciar -Dchamadas=chamadas.txt
 */
package br.com.belledex.tv;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.getcapacitor.MessageHandler;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class Iniciar {

    private static int ultimoId = 0;

    @Test
    public void iniciar() throws Exception {
        MainActivity main = abrirApp();
        for (String linha : Files.readAllLines(Paths.get(System.getProperty("chamadas")))) {
            if (linha.isBlank()) {
                continue;
            }
            String[] partes = linha.trim().split("\\s+", 2);
            System.out.println(linha);
            String id = postar(main, partes[0], new JSONObject(partes.length > 1 ? partes[1] : "{}"));
            ShadowActivity.IntentForResult pedido = partes[0].equals("play") ? pedidoDoPlay(main, id) : null;
            if (pedido != null) {
                ActivityController<PlayerActivity> controle = abrirPlayer(pedido.intent);
                PlayerActivity player = controle.get();
                TextView aviso = aviso(player);
                System.out.println("  player: " + (player.isFinishing() ? "fechou sozinho"
                    : aviso.getVisibility() == View.VISIBLE ? aviso.getText() : "aviso oculto"));
                fechar(main, pedido, controle);
            }
            System.out.println("  -> " + resposta(main, id));
        }
    }

    /** Launches MainActivity as the device would, with a WebView installed and its keystore. */
    static MainActivity abrirApp() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webView);
        ChaveiroAndroid.instalar();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Posts a plugin call as native-bridge.js does and returns its callbackId. */
    static String postar(MainActivity main, String metodo, JSONObject opcoes) throws Exception {
        String id = String.valueOf(++ultimoId);
        JSONObject mensagem = new JSONObject()
            .put("type", "message")
            .put("callbackId", id)
            .put("pluginId", "BelleDexNative")
            .put("methodName", metodo)
            .put("options", opcoes);
        WebView webView = main.getBridge().getWebView();
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(mensagem.toString());
        return id;
    }

    /** Waits for the bridge's reply to the call and returns what it hands to fromNative. */
    static JSONObject resposta(MainActivity main, String id) throws Exception {
        if (!esperar(() -> respostaAgora(main, id) != null)) {
            throw new AssertionError("sem resposta da ponte para a chamada " + id);
        }
        return respostaAgora(main, id);
    }

    static JSONObject chamar(MainActivity main, String metodo, String opcoes) throws Exception {
        return resposta(main, postar(main, metodo, new JSONObject(opcoes)));
    }

    private static JSONObject respostaAgora(MainActivity main, String id) {
        String js = shadowOf(main.getBridge().getWebView()).getLastEvaluatedJavascript();
        String inicio = "window.Capacitor.fromNative(";
        if (js == null || !js.startsWith(inicio) || !js.contains("\"callbackId\":\"" + id + "\"")) {
            return null;
        }
        try {
            return new JSONObject(js.substring(inicio.length(), js.length() - 1));
        } catch (Exception erro) {
            throw new IllegalStateException(erro);
        }
    }

    /** The activity that a play call started, or null once the call was answered without one. */
    static ShadowActivity.IntentForResult pedidoDoPlay(MainActivity main, String id) throws InterruptedException {
        esperar(() -> shadowOf(main).peekNextStartedActivityForResult() != null || respostaAgora(main, id) != null);
        return shadowOf(main).getNextStartedActivityForResult();
    }

    /** Launches the started activity from its intent and lets it run until it shows a result. */
    static ActivityController<PlayerActivity> abrirPlayer(Intent intent) throws InterruptedException {
        ActivityController<PlayerActivity> controle = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        esperarAviso(controle.get());
        return controle;
    }

    /** Until the overlay is hidden or shows an error, or the player finishes by itself. */
    static void esperarAviso(PlayerActivity player) throws InterruptedException {
        TextView aviso = aviso(player);
        esperar(() -> player.isFinishing() || aviso.getVisibility() != View.VISIBLE
            || !aviso.getText().toString().startsWith("Carregando"));
    }

    /** Presses Back unless the player closed by itself, and hands its result back to MainActivity. */
    static void fechar(MainActivity main, ShadowActivity.IntentForResult pedido, ActivityController<PlayerActivity> controle) {
        PlayerActivity player = controle.get();
        if (!player.isFinishing()) {
            tecla(player, KeyEvent.KEYCODE_BACK);
        }
        shadowOf(main).receiveResult(pedido.intent, shadowOf(player).getResultCode(), shadowOf(player).getResultIntent());
        controle.pause().stop().destroy();
    }

    /** The player's root view, which holds the PlayerView and then the overlay text. */
    static ViewGroup raiz(PlayerActivity player) {
        ViewGroup conteudo = player.findViewById(android.R.id.content);
        return (ViewGroup) conteudo.getChildAt(0);
    }

    static TextView aviso(PlayerActivity player) {
        return (TextView) raiz(player).getChildAt(1);
    }

    /** A key of the remote, pressed and released. */
    static void tecla(PlayerActivity player, int codigo) {
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, codigo));
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, codigo));
    }

    /**
     * Runs the main looper on Robolectric's clock, 100 ms at a time with a short real pause for the
     * other threads, until the condition holds or about 15 s have passed.
     */
    static boolean esperar(BooleanSupplier pronto) throws InterruptedException {
        long fim = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < fim) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (pronto.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }
}
