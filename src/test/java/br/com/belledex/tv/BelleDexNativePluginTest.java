/*
 * Runs the native plugin through the same path the web layer's calls take. Each test opens
 * MainActivity with abrirApp and sends calls with chamar, which posts a message to the WebView's
 * JavaScript interface and waits for the matching fromNative reply. The tests check the info
 * call's device data and its TV detection, and the secure store's set, get and remove cycle along
 * with its rejections. Each reply is judged by its success flag and then by its data or
 * error.message fields.
 */
package br.com.belledex.tv;

import static br.com.belledex.tv.Iniciar.abrirApp;
import static br.com.belledex.tv.Iniciar.chamar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BelleDexNativePluginTest {

    /**
     * JUnit creates a new instance for each test method, so every test gets its own launched
     * activity.
     */
    private final MainActivity main = abrirApp();

    @Test
    public void appIniciaEAPonteRespondeInfo() throws Exception {
        JSONObject resposta = chamar(main, "info", "{}");
        assertTrue(resposta.getBoolean("success"));
        JSONObject dados = resposta.getJSONObject("data");
        assertTrue(dados.has("manufacturer") && dados.has("model"));
        // With no television UI mode and neither TV feature set, isTV is false.
        assertFalse(dados.getBoolean("isTV"));
    }

    @Test
    public void isTvPeloModoDeUiOuPorRecurso() throws Exception {
        UiModeManager modo = (UiModeManager) main.getSystemService(Context.UI_MODE_SERVICE);
        // The television UI mode alone makes isTV true; the mode is then set back to normal so
        // that each feature in the loop is tested on its own.
        shadowOf(modo).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        assertTrue(isTv());
        shadowOf(modo).setCurrentModeType(Configuration.UI_MODE_TYPE_NORMAL);
        // Each feature is switched on, checked and switched off again, so the final assertion sees
        // normal mode and no feature.
        for (String recurso : new String[] {PackageManager.FEATURE_LEANBACK, "amazon.hardware.fire_tv"}) {
            shadowOf(main.getPackageManager()).setSystemFeature(recurso, true);
            // The feature name is the assertion message, so a failure shows which feature was not
            // recognised.
            assertTrue(recurso, isTv());
            shadowOf(main.getPackageManager()).setSystemFeature(recurso, false);
        }
        assertFalse(isTv());
    }

    private boolean isTv() throws Exception {
        return chamar(main, "info", "{}").getJSONObject("data").getBoolean("isTV");
    }

    @Test
    public void cofreGuardaLeEApaga() throws Exception {
        assertTrue(chamar(main, "secureSet", "{\"key\":\"token\",\"value\":\"abc\"}").getBoolean("success"));
        assertEquals("abc", chamar(main, "secureGet", "{\"key\":\"token\"}").getJSONObject("data").getString("value"));
        // A key that was never stored still succeeds; only the value field is missing from data.
        assertSemValor(chamar(main, "secureGet", "{\"key\":\"nunca\"}"));
        assertTrue(chamar(main, "secureRemove", "{\"key\":\"token\"}").getBoolean("success"));
        assertSemValor(chamar(main, "secureGet", "{\"key\":\"token\"}"));
        // Removing a key that is absent is not an error.
        assertTrue(chamar(main, "secureRemove", "{\"key\":\"ausente\"}").getBoolean("success"));
    }

    @Test
    public void cofreRejeitaQuandoOArquivoNaoPodeSerGravado() throws Exception {
        assertTrue(chamar(main, "secureSet", "{\"key\":\"token\",\"value\":\"abc\"}").getBoolean("success"));
        // A plain file where the preferences folder was makes every later commit() fail.
        File pasta = new File(main.getDataDir(), "shared_prefs");
        // The folder holds the file written by the secureSet above, and it must be emptied before
        // delete() can remove the directory.
        for (File arquivo : pasta.listFiles()) {
            assertTrue(arquivo.delete());
        }
        assertTrue(pasta.delete() && pasta.createNewFile());
        String[][] casos = {
            {"secureRemove", "{\"key\":\"token\"}", "Não foi possível apagar do cofre."},
            {"secureSet", "{\"key\":\"outra\",\"value\":\"x\"}", "Não foi possível gravar no cofre."},
        };
        // Removal and writing must both fail, each with its own message.
        assertRejeitadas(casos);
    }

    private static void assertSemValor(JSONObject resposta) throws Exception {
        assertTrue(resposta.getBoolean("success"));
        // A missing value field marks "not found"; the call itself still succeeds.
        assertFalse(resposta.getJSONObject("data").has("value"));
    }

    @Test
    public void cofreRejeitaChamadaSemChaveOuValor() throws Exception {
        // A missing key rejects all three methods, while secureSet also rejects a missing value,
        // with a message of its own.
        String[][] casos = {
            {"secureGet", "{}", "Chave não informada."},
            {"secureRemove", "{}", "Chave não informada."},
            {"secureSet", "{\"value\":\"abc\"}", "Chave ou valor não informado."},
            {"secureSet", "{\"key\":\"token\"}", "Chave ou valor não informado."},
        };
        assertRejeitadas(casos);
    }

    /** Each case is {método, options as JSON, the rejection's message}. */
    private void assertRejeitadas(String[][] casos) throws Exception {
        for (String[] caso : casos) {
            JSONObject resposta = chamar(main, caso[0], caso[1]);
            // The method name is the assertion message, so a failure shows which call was
            // accepted.
            assertFalse(caso[0], resposta.getBoolean("success"));
            assertEquals(caso[2], resposta.getJSONObject("error").getString("message"));
        }
    }
}
