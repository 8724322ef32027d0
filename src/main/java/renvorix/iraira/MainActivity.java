/*
 * Runs a camera game screen in portrait: a tap on the main button starts a timed run with looping
 * music, and a second tap ends it as a clear, unless red is seen at the frame centre first, which
 * ends it as a miss. The game state in state (1 waiting, 2 running, 3 cleared, 4 missed) and
 * frameCount are shared with PreviewFrameListener, which decodes each frame with convertYuvToRgb
 * and drives the timer, effects and visible controls. SurfaceCallback opens the camera and applies
 * configureCamera, and the level chosen in the settings dialog comes back through
 * SettingChoiceListener.
 */
package renvorix.iraira;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

public class MainActivity extends Activity implements View.OnClickListener {

    // カメラのプレビューを表示する部品
    SurfaceView cameraView;
    // プレビューの表示面を操作する
    SurfaceHolder surfaceHolder;
    // 撮影の解像度
    final int previewWidth = 640;
    /**
     * The frame listener indexes pixels assuming every frame is exactly previewWidth by
     * previewHeight.
     */
    final int previewHeight = 480;
    // 撮影のFPS
    final int previewFrameRate = 30;
    // カメラを操作するクラス
    Camera camera = null;
    // カメラで取得した色情報
    int[] pixels = new int[previewWidth * previewHeight];
    // カメラから取得した情報を処理するクラス
    public Camera.PreviewCallback previewCallback = new PreviewFrameListener(this);
    // 判定レベル
    int level = 1;
    // 判定レベルの元になる値
    final int threshold = 48;
    // ゲームの状態変数
    int state = 1;
    /**
     * Counts frames processed since the last state change; it drives the effect animations, and
     * states 3 and 4 return to 1 when it reaches 50.
     */
    int frameCount = 0;
    // 開始時刻
    long startTime = 0;
    // 色設定
    int colorDefault = Color.rgb(32, 32, 64);
    int colorOk = Color.rgb(32, 64, 255);
    int colorNg = Color.rgb(255, 32, 128);
    // サウンド
    SoundPool soundPool;
    /**
     * Index 0 plays on starting a run, 1 on a clear, 2 on a miss and 3 on the help button.
     */
    int soundIds[] = new int[4];
    // BGM
    MediaPlayer bgmPlayers[] = new MediaPlayer[3];
    /**
     * Holds the track used by the last run, cycling 1, 2, 3; it is 0 only before the first run.
     */
    private int bgmIndex = 0;
    // バイブに使用する時間
    final int vibrateMillis = 500;

    // 画像フォーマットから、カラー画像に変換
    public static final void convertYuvToRgb(int[] rgb, byte[] yuv, int width, int height) {
        int yIndex = 0;
        // NV21 input is a width*height luma plane followed by interleaved V,U pairs at half
        // resolution, so yuv needs width*height*3/2 bytes and rgb needs width*height entries.
        int uvIndex = width * height;
        int index = 0;

        for (int y = 0; y < height; y++) {
            // Rows 2k and 2k+1 share chroma row k, which holds width bytes (width/2 V,U pairs).
            int uvOffset = uvIndex + (y >> 1) * width;
            int r = 0;
            int g = 0;
            int b = 0;
            int u = 0;
            int v = 0;

            for (int x = 0; x < width; x++) {
                int fy = (yuv[yIndex] & 0xFF) - 16;
                if (fy < 0) {
                    fy = 0;
                }

                // A V,U pair is read on even columns and reused for the next odd column.
                if ((x & 1) == 0) {
                    v = (yuv[uvOffset++] & 0xFF) - 128;
                    u = (yuv[uvOffset++] & 0xFF) - 128;
                }

                // The math is fixed point scaled by 1024 (1192 is about 1.164 * 1024); Y=235 with
                // U=V=128 gives fy=219 and 219*1192=261048 for all three channels.
                b = (fy * 1192);
                r = b + (v * 1634);
                g = b - (v * 833) - (u * 400);
                b = b + (u * 2066);

                if (r < 0) r = 0;
                else if (r > 262143) r = 262143;
                if (g < 0) g = 0;
                else if (g > 262143) g = 262143;
                if (b < 0) b = 0;
                else if (b > 262143) b = 262143;

                // With each channel clamped to 18 bits above, bits 10 to 17 of each are packed
                // with full alpha: 261048 yields 254 per channel, giving 0xFFFEFEFE.
                rgb[index++] = 0xff000000
                        | ((r << 6) & 0xff0000)
                        | ((g >> 2) & 0xff00)
                        | ((b >> 10) & 0xff);
                yIndex++;
            }
        }
    }

    // ヘルプを表示
    public void showHelp() {
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.app_help))
                .show();
    }

    // 設定を表示
    public void showSettings() {
        // The current level is pre-checked, so level also serves as an index into setting_names.
        new AlertDialog.Builder(this)
                .setTitle(R.string.setting_title)
                .setSingleChoiceItems(R.array.setting_names, level, new SettingChoiceListener(this))
                .show();
    }

    // カメラの設定を行う
    public void configureCamera() {
        // SurfaceCallback calls this while the preview is stopped and restarts the preview
        // afterwards.
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(previewWidth, previewHeight);
        parameters.setPreviewFrameRate(previewFrameRate);
        parameters.setPreviewFormat(ImageFormat.NV21);
        camera.setParameters(parameters);
        // Only the on-screen preview rotates; frames passed to the preview callback keep the
        // unrotated 640 by 480 orientation.
        camera.setDisplayOrientation(90);
    }

    // タップされた時の処理
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.buttonMain) {
            // ゲームの中心となる処理
            if (state == 1) {
                // Starts a run; startTime and frameCount feed the time text and the start effect
                // in the frame listener.
                state = 2;
                frameCount = 0;
                startTime = System.currentTimeMillis();
                bgmIndex++;
                // Each run restarts the next of the three tracks from its beginning.
                if (bgmIndex == 4) {
                    bgmIndex = 1;
                }
                // BGMを鳴らす
                if (bgmIndex == 1) {
                    bgmPlayers[0].seekTo(0);
                    bgmPlayers[0].start();
                }
                if (bgmIndex == 2) {
                    bgmPlayers[1].seekTo(0);
                    bgmPlayers[1].start();
                }
                if (bgmIndex == 3) {
                    bgmPlayers[2].seekTo(0);
                    bgmPlayers[2].start();
                }
                // 効果音を鳴らす
                soundPool.play(soundIds[0], 1.0f, 1.0f, 0, 0, 1.0f);
            } else if (state == 2) {
                // A tap while running counts as a clear; taps in states 3 and 4 change nothing
                // here.
                state = 3;
                frameCount = 0;
                // BGMを止める
                if (bgmPlayers[0].isPlaying()) {
                    bgmPlayers[0].pause();
                }
                if (bgmPlayers[1].isPlaying()) {
                    bgmPlayers[1].pause();
                }
                if (bgmPlayers[2].isPlaying()) {
                    bgmPlayers[2].pause();
                }
                // 効果音を鳴らす
                soundPool.play(soundIds[1], 1.0f, 1.0f, 0, 0, 1.0f);
            }
        }

        if (v.getId() == R.id.buttonHelp) {
            // 効果音を鳴らす
            soundPool.play(soundIds[3], 1.0f, 1.0f, 0, 0, 1.0f);
            // ヘルプページを表示
            new AlertDialog.Builder(this)
                    .setItems(R.array.info_names, new InfoMenuListener(this))
                    .show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // スクリーンの向きを縦に設定
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // スクリーンをONに保つ
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // カメラのレイアウトを設定
        cameraView = findViewById(R.id.camera_view);
        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);
        ViewGroup.LayoutParams cameraViewLayoutParams = cameraView.getLayoutParams();
        cameraViewLayoutParams.width = point.x;
        // The view takes the full screen width with a 4:3 portrait aspect: a 1080-pixel-wide
        // screen gives 1080 * 640 / 480 = 1440 pixels tall.
        cameraViewLayoutParams.height = cameraViewLayoutParams.width * previewWidth / previewHeight;
        cameraView.setLayoutParams(cameraViewLayoutParams);

        // カメラのイベントに関して
        surfaceHolder = cameraView.getHolder();
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_NORMAL);
        surfaceHolder.addCallback(new SurfaceCallback(this));

        // GUIの配置
        findViewById(R.id.buttonMain).setOnClickListener(this);
        findViewById(R.id.buttonHelp).setOnClickListener(this);

        TextView textView = findViewById(R.id.textTime);
        textView.setText(R.string.mes_time);
        textView.setTextColor(colorDefault);

        textView = findViewById(R.id.textGuide);
        textView.setText(R.string.mes_now1);
        textView.setTextColor(colorDefault);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // リソースを解放
        soundPool.release();
        // onResume creates a fresh SoundPool and fresh players, so these are released on every
        // pause.
        bgmPlayers[0].release();
        bgmPlayers[1].release();
        bgmPlayers[2].release();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // サウンドを読み込み
        soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
        soundIds[0] = soundPool.load(this, R.raw.s0, 1);
        soundIds[1] = soundPool.load(this, R.raw.s1, 1);
        soundIds[2] = soundPool.load(this, R.raw.s2, 1);
        soundIds[3] = soundPool.load(this, R.raw.s3, 1);
        // BGMを読み込み
        bgmPlayers[0] = MediaPlayer.create(this, R.raw.b0);
        bgmPlayers[0].setLooping(true);
        bgmPlayers[1] = MediaPlayer.create(this, R.raw.b1);
        bgmPlayers[1].setLooping(true);
        bgmPlayers[2] = MediaPlayer.create(this, R.raw.b2);
        bgmPlayers[2].setLooping(true);
    }
}
