/*
 * Full-screen video player started by the plugin's play method with the link and labels as intent
 * extras. onCreate builds the view tree in code, then iniciar creates an ExoPlayer for the stored
 * URL; a loading overlay stays on top until the player is ready. On a playback error that is
 * neither an HTTP status nor a network failure, iniciar runs once more with the HLS MIME type
 * forced; any other failure is shown as text over the video. Each start releases the previous
 * player, and the current one is paused in onStop, resumed in onStart and released in onDestroy.
 */
package br.com.belledex.tv;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.PlayerView;

public class PlayerActivity extends AppCompatActivity {

    /**
     * These keys are shared with BelleDexNativePlugin, which writes the extras under the same
     * constants.
     */
    public static final String EXTRA_URL = "url";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_SUBTITLE = "subtitle";
    public static final String EXTRA_LIVE = "live";

    /** Mensagem de erro devolvida ao plugin quando o player fecha. */
    public static final String EXTRA_ERROR = "error";

    private ExoPlayer player;
    private PlayerView playerView;
    private TextView mensagem;
    private String url;
    /**
     * Becomes true as soon as any attempt forces HLS, including the first one when the path ends
     * in .m3u8, so in that case no retry happens.
     */
    private boolean tentouHls = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        telaCheia();

        // Kept in a field because a retry calls iniciar again and reads the link from here.
        url = getIntent().getStringExtra(EXTRA_URL);
        String titulo = getIntent().getStringExtra(EXTRA_TITLE);

        FrameLayout raiz = new FrameLayout(this);
        raiz.setBackgroundColor(Color.BLACK);

        playerView = new PlayerView(this);
        playerView.setKeepScreenOn(true);
        playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_ALWAYS);
        raiz.addView(playerView, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ));

        mensagem = new TextView(this);
        mensagem.setTextColor(Color.WHITE);
        mensagem.setTextSize(18);
        mensagem.setGravity(Gravity.CENTER);
        mensagem.setPadding(48, 48, 48, 48);
        mensagem.setBackgroundColor(0xCC090B10);
        // This text is replaced by mostrarErro or hidden once the player reaches STATE_READY.
        mensagem.setText(titulo != null && !titulo.isEmpty() ? "Carregando: " + titulo : "Carregando...");
        raiz.addView(mensagem, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER
        ));

        setContentView(raiz);

        if (url == null || url.isEmpty()) {
            // Finishes at once and hands the message back to the plugin, which resolves the play
            // call with it in the error field.
            fecharComErro("Link do vídeo não informado.");
            return;
        }

        iniciar(ehHls(url));
    }

    /**
     * Indica se o link aponta para uma lista HLS.
     * Olha só o caminho do URL, não os parâmetros da requisição.
     */
    private static boolean ehHls(String url) {
        // getPath can be null for opaque URIs, which then count as not HLS; lowercasing lets .M3U8
        // match too.
        String caminho = Uri.parse(url).getPath();
        return caminho != null && caminho.toLowerCase().endsWith(".m3u8");
    }

    /**
     * Called from onCreate and from the retry; every call builds a brand new player with its own
     * listener.
     */
    private void iniciar(boolean hls) {
        if (hls) {
            tentouHls = true;
        }
        // The previous player, if any, is released before a new one is built, so two players never
        // hold decoders or connections at once.
        liberar();

        // Cross-protocol redirects let an http link redirect to https or back; connect and read
        // each time out after 20000 ms.
        DefaultHttpDataSource.Factory fonte = new DefaultHttpDataSource.Factory()
            .setUserAgent("BelleDex/1.0 (Android)")
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(20000)
            .setReadTimeoutMs(20000);

        // Extension renderers are chosen ahead of platform ones when present, and decoder fallback
        // lets the player try another decoder when the first fails to initialise.
        DefaultRenderersFactory renderizadores = new DefaultRenderersFactory(this)
            .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER)
            .setEnableDecoderFallback(true);

        player = new ExoPlayer.Builder(this, renderizadores)
            .setMediaSourceFactory(new DefaultMediaSourceFactory(this).setDataSourceFactory(fonte))
            .build();

        playerView.setPlayer(player);

        MediaItem.Builder item = new MediaItem.Builder().setUri(Uri.parse(url));
        // Without a MIME type the media source factory infers the format from the URI; setting it
        // forces the HLS source.
        if (hls) {
            item.setMimeType(MimeTypes.APPLICATION_M3U8);
        }

        player.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int estado) {
                if (estado == Player.STATE_READY) {
                    // The overlay comes back only through mostrarErro.
                    mensagem.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPlayerError(PlaybackException erro) {
                int codigoHttp = codigoHttp(erro);
                // Sem erro de HTTP nem de rede, tenta de novo forçando HLS antes de
                // desistir. Feito uma vez só: tentouHls evita o laço.
                boolean podeTentarDeNovo = !tentouHls && codigoHttp == 0 && !ehErroDeRede(erro);
                // Example: a link whose path does not end in .m3u8 fails with a parsing error,
                // status 0 and no network error, so it is retried as HLS; a second failure finds
                // tentouHls true and shows the message.
                if (podeTentarDeNovo) {
                    // Posted to the view's queue so the failing player is released after this
                    // callback returns rather than inside it.
                    playerView.post(() -> iniciar(true));
                    return;
                }
                // The activity stays open with the message shown and sets no result, so the plugin
                // receives error null after Back.
                mostrarErro(mensagemDeErro(erro, codigoHttp) + "\n\nAperte Voltar para sair.");
            }
        });

        player.setMediaItem(item.build());
        player.setPlayWhenReady(true);
        player.prepare();
    }

    /** Status HTTP que o servidor devolveu, se o erro veio de uma resposta HTTP (0 se não). */
    private static int codigoHttp(PlaybackException erro) {
        // The HTTP exception usually sits below wrapping exceptions, so the whole cause chain is
        // walked and the first status found wins.
        for (Throwable atual = erro.getCause(); atual != null; atual = atual.getCause()) {
            if (atual instanceof HttpDataSource.InvalidResponseCodeException) {
                return ((HttpDataSource.InvalidResponseCodeException) atual).responseCode;
            }
        }
        return 0;
    }

    private static boolean ehErroDeRede(PlaybackException erro) {
        // Only connection failure and connection timeout count as network errors; an HTTP error
        // status does not.
        return erro.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED
            || erro.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT;
    }

    /** Mensagem para o usuário conforme o status HTTP ou o tipo do erro. */
    private static String mensagemDeErro(PlaybackException erro, int codigoHttp) {
        // Order matters: 429 and 509 are checked before the general 500-and-above branch, so 509
        // gets the connection-limit text while 503 gets the server-problem text and 400 the
        // generic one.
        if (codigoHttp == 404 || codigoHttp == 410) {
            return "Este conteúdo está fora do ar no servidor da lista.\n"
                + "O fornecedor da lista não encontrou este canal ou filme (erro " + codigoHttp + "). Tente outro conteúdo.";
        }
        if (codigoHttp == 401 || codigoHttp == 403) {
            return "O servidor da lista recusou o acesso (erro " + codigoHttp + ").\n"
                + "A assinatura da lista pode ter vencido ou o limite de telas foi atingido.";
        }
        // 429 ou 509: o servidor recusa mais uma conexão.
        if (codigoHttp == 429 || codigoHttp == 509) {
            return "O servidor da lista atingiu o limite de conexões (erro " + codigoHttp + ").\n"
                + "Feche o conteúdo em outro aparelho ou tente de novo em alguns minutos.";
        }
        if (codigoHttp >= 500) {
            return "O servidor da lista está com problema agora (erro " + codigoHttp + ").\n"
                + "Tente de novo em alguns minutos.";
        }
        if (codigoHttp > 0) {
            return "O servidor da lista respondeu com erro (" + codigoHttp + ").\n"
                + "Tente outro conteúdo.";
        }
        // Reached only when no HTTP status was found.
        if (ehErroDeRede(erro)) {
            return "Não foi possível conectar ao servidor da lista.\n"
                + "Verifique a internet deste aparelho.";
        }
        int codigo = erro.errorCode;
        if (codigo == PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED
            || codigo == PlaybackException.ERROR_CODE_DECODER_INIT_FAILED
            || codigo == PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES
            || codigo == PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED) {
            return "O formato deste vídeo não é suportado neste aparelho.\n(" + erro.getErrorCodeName() + ")";
        }
        return "Não foi possível reproduzir este conteúdo.\n(" + erro.getErrorCodeName() + ")";
    }

    private void mostrarErro(String texto) {
        mensagem.setText(texto);
        mensagem.setVisibility(View.VISIBLE);
    }

    private void fecharComErro(String erro) {
        // RESULT_OK is set with the message as an extra; the plugin reads the extra without
        // looking at the result code.
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_ERROR, erro));
        finish();
    }

    /** Esconde as barras do sistema para o vídeo ocupar a tela inteira. */
    private void telaCheia() {
        // The window draws behind the system bars, which stay hidden and reappear only briefly
        // after a swipe.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        WindowInsetsControllerCompat barras = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        barras.hide(WindowInsetsCompat.Type.systemBars());
        barras.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }

    @Override
    public boolean onKeyDown(int codigo, KeyEvent evento) {
        // OK/Enter no controle remoto: mostra os controles do player.
        if (codigo == KeyEvent.KEYCODE_DPAD_CENTER || codigo == KeyEvent.KEYCODE_ENTER) {
            playerView.showController();
        }
        // The key is still passed on, so Back and the other default handling keep working after
        // the controls are shown.
        return super.onKeyDown(codigo, evento);
    }

    private void liberar() {
        // The null check lets this run before any player exists and more than once, and the field
        // is cleared so onStart and onStop skip a released player.
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    protected void onStop() {
        // The player is paused rather than released, so returning to the activity resumes from the
        // same position.
        super.onStop();
        if (player != null) {
            player.pause();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (player != null) {
            player.play();
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the player before the activity is torn down, since no other path frees it once
        // the screen closes.
        liberar();
        super.onDestroy();
    }
}
