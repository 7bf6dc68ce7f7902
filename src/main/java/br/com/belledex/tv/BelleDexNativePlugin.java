/*
 * Exposes native services to the web layer through the Capacitor bridge: a key-value store kept in
 * an encrypted preferences file, a device query that reports whether it runs on a TV, and video
 * playback in PlayerActivity. The preferences file is opened lazily on first use and then shared
 * by the three secure methods. The play call is not resolved when the activity starts; Capacitor
 * keeps it and hands it back to quandoPlayerFechar when the player closes, so the web promise
 * waits for the whole viewing session.
 */
package br.com.belledex.tv;

import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;

import androidx.activity.result.ActivityResult;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "BelleDexNative")
public class BelleDexNativePlugin extends Plugin {

    /**
     * Null until the first successful cofre() call, then reused for every later read, write and
     * removal.
     */
    private SharedPreferences cofre;

    /**
     * Any keystore or file error propagates to the caller, which turns it into a rejection; if
     * creation fails the field stays null, so the next call tries again from scratch.
     */
    private SharedPreferences cofre() throws Exception {
        if (cofre == null) {
            // getOrCreate returns the alias of an AES256-GCM master key in the Android Keystore,
            // creating the key on first use; the value passed on is that alias, not key material.
            String aliasChaveMestra = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC);
            cofre = EncryptedSharedPreferences.create(
                "belledex_cofre",
                aliasChaveMestra,
                getContext(),
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
        }
        return cofre;
    }

    @PluginMethod
    public void secureGet(PluginCall call) {
        String chave = call.getString("key");
        if (chave == null) {
            call.reject("Chave não informada.");
            return;
        }
        try {
            JSObject resultado = new JSObject();
            // A key that was never stored resolves with value null instead of rejecting, so
            // callers must treat null as absent.
            resultado.put("value", cofre().getString(chave, null));
            call.resolve(resultado);
        } catch (Exception erro) {
            call.reject("Não foi possível ler o cofre: " + erro.getMessage());
        }
    }

    @PluginMethod
    public void secureSet(PluginCall call) {
        String chave = call.getString("key");
        String valor = call.getString("value");
        if (chave == null || valor == null) {
            call.reject("Chave ou valor não informado.");
            return;
        }
        try {
            // commit() writes synchronously and returns false when the write fails, which is what
            // lets this path reject; apply() would give no result to check.
            boolean gravou = cofre().edit().putString(chave, valor).commit();
            if (!gravou) {
                call.reject("Não foi possível gravar no cofre.");
                return;
            }
            call.resolve();
        } catch (Exception erro) {
            call.reject("Não foi possível gravar no cofre: " + erro.getMessage());
        }
    }

    @PluginMethod
    public void secureRemove(PluginCall call) {
        String chave = call.getString("key");
        if (chave == null) {
            call.reject("Chave não informada.");
            return;
        }
        try {
            // Removing a key that is not present still resolves normally.
            boolean apagou = cofre().edit().remove(chave).commit();
            if (!apagou) {
                call.reject("Não foi possível apagar do cofre.");
                return;
            }
            call.resolve();
        } catch (Exception erro) {
            call.reject("Não foi possível apagar do cofre: " + erro.getMessage());
        }
    }

    @PluginMethod
    public void info(PluginCall call) {
        Context contexto = getContext();
        UiModeManager modo = (UiModeManager) contexto.getSystemService(Context.UI_MODE_SERVICE);
        // A missing UiModeManager counts as not being a TV.
        boolean leanback = modo != null && modo.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
        PackageManager pacotes = contexto.getPackageManager();
        // The leanback feature marks the device as a TV even when the current UI mode is not
        // television.
        if (pacotes.hasSystemFeature(PackageManager.FEATURE_LEANBACK)) {
            leanback = true;
        }
        boolean fireTv = pacotes.hasSystemFeature("amazon.hardware.fire_tv");
        // Example: a phone with neither feature and a normal UI mode gives leanback false and
        // fireTv false, so isTV is false.
        boolean emTv = leanback || fireTv;

        JSObject resultado = new JSObject();
        resultado.put("manufacturer", Build.MANUFACTURER);
        resultado.put("model", Build.MODEL);
        resultado.put("isTV", emTv);
        call.resolve(resultado);
    }

    @PluginMethod
    public void play(PluginCall call) {
        String link = call.getString("url");
        if (link == null || link.isEmpty()) {
            call.reject("Link do vídeo não informado.");
            return;
        }

        Intent intent = new Intent(getContext(), PlayerActivity.class);
        intent.putExtra(PlayerActivity.EXTRA_URL, link);
        intent.putExtra(PlayerActivity.EXTRA_TITLE, call.getString("title", ""));
        intent.putExtra(PlayerActivity.EXTRA_SUBTITLE, call.getString("subtitle", ""));
        // call.getBoolean may return null; Boolean.TRUE.equals turns that into false instead of
        // throwing on unboxing.
        intent.putExtra(PlayerActivity.EXTRA_LIVE, Boolean.TRUE.equals(call.getBoolean("live", false)));

        // The string names the @ActivityCallback method that receives this same call when
        // PlayerActivity finishes.
        startActivityForResult(call, intent, "quandoPlayerFechar");
    }

    /** Chamado quando o Player fecha: devolve a mensagem de erro (ou null) para o frontend. */
    @ActivityCallback
    private void quandoPlayerFechar(PluginCall call, ActivityResult resultado) {
        // The saved call can be absent, for example when it could not be recovered after the app
        // process was recreated; there is then nothing to answer.
        if (call == null) {
            return;
        }
        JSObject resposta = new JSObject();
        Intent dados = resultado.getData();
        // Closing with Back sets no result, so the data is null and error is null; only
        // fecharComErro supplies text. Errors are reported as a resolved value, never as a
        // rejection.
        resposta.put("error", dados != null ? dados.getStringExtra(PlayerActivity.EXTRA_ERROR) : null);
        call.resolve(resposta);
    }
}
