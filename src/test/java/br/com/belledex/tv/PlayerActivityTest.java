package br.com.belledex.tv;

import static br.com.belledex.tv.Iniciar.abrirApp;
import static br.com.belledex.tv.Iniciar.abrirPlayer;
import static br.com.belledex.tv.Iniciar.aviso;
import static br.com.belledex.tv.Iniciar.esperarAviso;
import static br.com.belledex.tv.Iniciar.fechar;
import static br.com.belledex.tv.Iniciar.pedidoDoPlay;
import static br.com.belledex.tv.Iniciar.postar;
import static br.com.belledex.tv.Iniciar.resposta;
import static br.com.belledex.tv.Iniciar.tecla;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

    private HttpServer servidor;
    /**
     * Maps each path to its number of requests. The server's handler thread writes to it while the
     * test thread reads it, hence the concurrent map.
     */
    private final Map<String, Integer> pedidos = new ConcurrentHashMap<>();

    /** Serves a WAV at /a.wav, status NNN at /sNNN, and a body that is no media anywhere else. */
    @Before
    public void iniciarServidor() throws Exception {
        // Port 0 lets the system pick a free port, and url() reads it back from the server's
        // address.
        servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        servidor.createContext("/", troca -> {
            String caminho = troca.getRequestURI().getPath();
            // merge stores 1 on the first request and adds 1 on each later one, so the tests can
            // count retries.
            pedidos.merge(caminho, 1, Integer::sum);
            byte[] corpo = caminho.equals("/a.wav") ? wav() : "isto não é um vídeo".getBytes();
            // "/s404" gives substring(2) = "404", so the status is 404, and the body is still the
            // text that is not media.
            int status = caminho.startsWith("/s") ? Integer.parseInt(caminho.substring(2)) : 200;
            troca.sendResponseHeaders(status, corpo.length);
            troca.getResponseBody().write(corpo);
            troca.close();
        });
        servidor.start();
    }

    @After
    public void pararServidor() {
        servidor.stop(0);
    }

    private String url(String caminho) {
        return "http://127.0.0.1:" + servidor.getAddress().getPort() + caminho;
    }

    /** One second of 8 kHz mono 16-bit silence. */
    private static byte[] wav() {
        // 8000 samples per second × 2 bytes × 1 channel = 16000 bytes for one second.
        int bytes = 16000;
        // A 44-byte header: the RIFF size is 36 + data, a 16-byte fmt chunk, PCM format 1, one
        // channel, 8000 Hz, a byte rate of 16000, a block align of 2, and 16 bits per sample.
        return ByteBuffer.allocate(44 + bytes).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".getBytes()).putInt(36 + bytes).put("WAVEfmt ".getBytes()).putInt(16)
            .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
            .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(bytes).array();
    }

    private static PlayerView playerView(PlayerActivity player) {
        // The root's first child is the PlayerView; the second is the overlay that aviso reads.
        return (PlayerView) Iniciar.raiz(player).getChildAt(0);
    }

    private static ActivityController<PlayerActivity> player(String url) {
        // The activity is only built, not created, so each caller picks setup() or steps through
        // the lifecycle itself.
        return Robolectric.buildActivity(PlayerActivity.class, new Intent().putExtra(PlayerActivity.EXTRA_URL, url));
    }

    @Test
    public void playAbreOPlayerQueTocaEResolveAoVoltar() throws Exception {
        MainActivity main = abrirApp();
        String opcoes = "{\"url\":\"" + url("/a.wav") + "\",\"title\":\"Teste\",\"subtitle\":\"Sub\",\"live\":true}";
        String id = postar(main, "play", new JSONObject(opcoes));
        ShadowActivity.IntentForResult pedido = pedidoDoPlay(main, id);
        Intent intent = pedido.intent;
        // The play options reach the activity as extras: url, subtitle and the live flag.
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(url("/a.wav"), intent.getStringExtra(PlayerActivity.EXTRA_URL));
        assertEquals("Sub", intent.getStringExtra(PlayerActivity.EXTRA_SUBTITLE));
        assertTrue(intent.getBooleanExtra(PlayerActivity.EXTRA_LIVE, false));

        ActivityController<PlayerActivity> controle = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        // Right after setup, before the looper runs, the overlay shows the loading text with the
        // title.
        assertEquals("Carregando: Teste", aviso(controle.get()).getText().toString());
        esperarAviso(controle.get());
        // Once the WAV loads, the overlay is hidden.
        assertEquals(View.GONE, aviso(controle.get()).getVisibility());

        fechar(main, pedido, controle);
        JSONObject resposta = resposta(main, id);
        // Closing with Back resolves the call with success and no error in data.
        assertTrue(resposta.getBoolean("success"));
        assertFalse(resposta.getJSONObject("data").has("error"));
    }

    @Test
    public void playSemLinkRejeitaEPlayerSemLinkFechaComErro() throws Exception {
        MainActivity main = abrirApp();
        // Without a url the call is rejected at once and no activity is started.
        JSONObject rejeitada = resposta(main, postar(main, "play", new JSONObject()));
        assertEquals("Link do vídeo não informado.", rejeitada.getJSONObject("error").getString("message"));

        String id = postar(main, "play", new JSONObject().put("url", url("/a.wav")));
        ShadowActivity.IntentForResult pedido = pedidoDoPlay(main, id);
        // With its extra removed, the player finishes on its own, and the call resolves with the
        // message in data.error rather than being rejected.
        pedido.intent.removeExtra(PlayerActivity.EXTRA_URL);
        ActivityController<PlayerActivity> controle = abrirPlayer(pedido.intent);
        assertTrue(controle.get().isFinishing());
        fechar(main, pedido, controle);
        assertEquals("Link do vídeo não informado.", resposta(main, id).getJSONObject("data").getString("error"));
    }

    @Test
    public void textoDoErroConformeStatusOuRede() throws Exception {
        int portaFechada;
        // The socket takes a free port and is closed at once, which leaves a port with no listener
        // for the connection-failure case.
        try (ServerSocket livre = new ServerSocket(0)) {
            portaFechada = livre.getLocalPort();
        }
        // Each case is {url, a fragment expected in the overlay text, another expected fragment}.
        String[][] casos = {
            {url("/s404"), "fora do ar", "erro 404"},
            {url("/s403"), "recusou o acesso", "erro 403"},
            {url("/s509"), "limite de conexões", "erro 509"},
            {url("/s503"), "está com problema agora", "erro 503"},
            {url("/s400"), "respondeu com erro", "(400)"},
            {"http://127.0.0.1:" + portaFechada + "/a.wav", "Não foi possível conectar", "internet"},
        };
        for (String[] caso : casos) {
            PlayerActivity player = player(caso[0]).setup().get();
            esperarAviso(player);
            String texto = aviso(player).getText().toString();
            // Every error text must also end with the hint to press Back.
            assertTrue(texto, texto.contains(caso[1]) && texto.contains(caso[2]) && texto.endsWith("Aperte Voltar para sair."));
        }
    }

    @Test
    public void corpoQueNaoEMidiaTentaDeNovoComoHlsUmaVezSo() throws Exception {
        // Taken right after onCreate, before the looper runs and a failure can bring the retry.
        ActivityController<PlayerActivity> controle = player(url("/lixo.mp4")).create();
        PlayerActivity player = controle.get();
        // This is the first ExoPlayer, captured before any retry replaces it.
        ExoPlayer primeiro = (ExoPlayer) playerView(player).getPlayer();
        controle.start().postCreate(null).resume().visible();
        esperarAviso(player);
        // Two requests for the same path: the first attempt plus one retry as HLS.
        assertEquals(2, (int) pedidos.get("/lixo.mp4"));
        // The retry releases the first player and puts a new one into the view.
        assertTrue(primeiro.isReleased());
        assertNotSame(primeiro, playerView(player).getPlayer());
        String texto = aviso(player).getText().toString();
        assertTrue(texto, texto.startsWith("Não foi possível reproduzir este conteúdo.\n(ERROR_CODE_"));

        esperarAviso(player(url("/lixo.m3u8")).setup().get());
        // A URL that already ends in .m3u8 is requested only once, with no retry.
        assertEquals(1, (int) pedidos.get("/lixo.m3u8"));
    }

    @Test
    public void okMostraOsControlesEOCicloDeVidaPausaRetomaELibera() throws Exception {
        ActivityController<PlayerActivity> controle = player(url("/a.wav")).setup();
        PlayerActivity player = controle.get();
        esperarAviso(player);
        PlayerView tela = playerView(player);
        // The controls are hidden first, so only the center key press can bring them back.
        tela.hideController();
        tecla(player, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(Iniciar.esperar(tela::isControllerFullyVisible));

        ExoPlayer exo = (ExoPlayer) tela.getPlayer();
        // Stopping clears playWhenReady, restarting sets it again, and destroying releases the
        // player.
        controle.pause().stop();
        assertFalse(exo.getPlayWhenReady());
        controle.restart();
        assertTrue(exo.getPlayWhenReady());
        controle.pause().stop().destroy();
        assertTrue(exo.isReleased());
    }
}
