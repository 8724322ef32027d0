/*
 * Runs the game logic once per camera preview frame: it decodes the frame, tests two centre pixels
 * for red, and advances the game state held in MainActivity. While running (state 2) it updates
 * the elapsed time and turns a red detection into a miss (state 4); states 3 and 4 play fade
 * animations counted by frameCount and return to state 1 after 50 frames. It then sets the arrow,
 * marker, guide text and main button to match the resulting state.
 */
package renvorix.iraira;

import android.content.Context;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Vibrator;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

class PreviewFrameListener implements Camera.PreviewCallback {
    final MainActivity activity;

    PreviewFrameListener(MainActivity activity){
        this.activity = activity;
    }
    @Override
    public void onPreviewFrame(byte[] data, Camera camera){
        if (camera != null){
            // The callback is unregistered while this frame is handled and registered again at the
            // end, after all game state and views are updated.
            camera.setPreviewCallback(null);

            // カメラで撮影した画像からrgbに変換
            MainActivity.convertYuvToRgb(activity.pixels, data, activity.previewWidth, activity.previewHeight);

            // 画面中央付近の2点が赤いかを判定
            int redPixel = Color.red(activity.pixels[activity.previewWidth * activity.previewHeight / 2 + activity.previewWidth / 2]);
            // The centre index is 640*480/2 + 640/2 = 153920, which is row 240, column 320 of the
            // unrotated frame.
            int greenPixel = Color.green(activity.pixels[activity.previewWidth * activity.previewHeight / 2 + activity.previewWidth / 2]);
            int bluePixel = Color.blue(activity.pixels[activity.previewWidth * activity.previewHeight / 2 + activity.previewWidth / 2]);
            // A pixel counts as red when red exceeds both green and blue by more than
            // level*threshold; at level 1 (margin 48), R=200, G=120, B=100 passes, but G=160 fails
            // because 200 is not above 208.
            boolean ball0 = (redPixel > greenPixel + activity.level * activity.threshold) && (redPixel > bluePixel + activity.level * activity.threshold);
            // 一つ上の行の左隣の点
            redPixel = Color.red(activity.pixels[activity.previewWidth * (activity.previewHeight / 2 - 1) + activity.previewWidth / 2 - 1]);
            // The second index is 640*(240-1) + 320 - 1 = 153279, which is row 239, column 319.
            greenPixel = Color.green(activity.pixels[activity.previewWidth * (activity.previewHeight / 2 - 1) + activity.previewWidth / 2 - 1]);
            bluePixel = Color.blue(activity.pixels[activity.previewWidth * (activity.previewHeight / 2 - 1) + activity.previewWidth / 2 - 1]);
            boolean ball1 = (redPixel > greenPixel + activity.level * activity.threshold) && (redPixel > bluePixel + activity.level * activity.threshold);
            // Red at either sample counts as a hit.
            boolean ball = ball0 || ball1;

            // ゲームの状態管理
            long currentTime;
            long tenths;
            long seconds;
            TextView textView;
            ImageView imageView;
            // time display while running
            if (activity.state == 2) {
                currentTime = System.currentTimeMillis();
                // The elapsed time is split into whole seconds and tenths: 12345 ms gives 123
                // tenths, shown as 12.3.
                tenths = (currentTime - activity.startTime) / 100;
                seconds = tenths / 10;
                tenths %= 10;
                textView = activity.findViewById(R.id.textTime);
                textView.setText("TIME : " + seconds + "." + tenths);
                textView.setTextColor(activity.colorDefault);
            }
            // miss detection while running
            if (activity.state == 2 && ball) {
                // Once state is 4, the time text stops updating because that block runs only in
                // state 2. frameCount is reset so the state-4 block below counts from 1 on this
                // same frame.
                activity.state = 4;
                activity.frameCount = 0;
                // BGMを止める
                if (activity.bgmPlayers[0].isPlaying()) {
                    activity.bgmPlayers[0].pause();
                }
                if (activity.bgmPlayers[1].isPlaying()) {
                    activity.bgmPlayers[1].pause();
                }
                if (activity.bgmPlayers[2].isPlaying()) {
                    activity.bgmPlayers[2].pause();
                }
                // 効果音を鳴らす
                activity.soundPool.play(activity.soundIds[2], 1.0f, 1.0f, 0, 0, 1.0f);
                // バイブを動かす
                Vibrator vibrator = (Vibrator)activity.getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(activity.vibrateMillis);
            }
            // start image off initial state
            imageView = activity.findViewById(R.id.imageMaker3);
            imageView.setAlpha(0);
            // Each effect image is hidden first and shown again only by its own state's block, so
            // leaving a state hides that image on the next frame.
            imageView.setVisibility(View.INVISIBLE);
            // start image effect
            if (activity.state == 2) {
                activity.frameCount++;
                // The start effect fades over 12 frames with alpha (12 - f) * 20, going from 220
                // down to 0. Past frame 12, the decrement undoes the increment and holds
                // frameCount at 12 for the rest of the run.
                if (activity.frameCount <= 12) {
                    imageView.setAlpha((12 - activity.frameCount) * 20);
                    imageView.setVisibility(View.VISIBLE);
                } else {
                    activity.frameCount--;
                }
            }
            // clear image off initial state
            imageView = activity.findViewById(R.id.imageEffect2);
            imageView.setAlpha(0);
            imageView.setVisibility(View.INVISIBLE);
            // clear image effect
            if (activity.state == 3) {
                activity.frameCount++;
                // The clear effect runs 16 frames with alpha going from 225 down to 0, while the
                // image shrinks 3% per frame to 0.52 scale. State returns to 1 at frame 50, about
                // 1.7 s at the requested 30 fps.
                if (activity.frameCount <= 16) {
                    imageView.setAlpha((16 - activity.frameCount) * 15);
                    imageView.setScaleX(1.0f - (activity.frameCount * 0.03f));
                    imageView.setScaleY(1.0f - (activity.frameCount * 0.03f));
                    imageView.setVisibility(View.VISIBLE);
                }
                if (activity.frameCount == 50) {
                    activity.state = 1;
                    activity.frameCount = 0;
                }
            }
            // hit image off initial state
            imageView = activity.findViewById(R.id.imageHit1);
            imageView.setAlpha(0);
            imageView.setVisibility(View.INVISIBLE);
            // miss effect image off initial state
            imageView = activity.findViewById(R.id.imageEffect1);
            imageView.setAlpha(0);
            imageView.setVisibility(View.INVISIBLE);
            // miss image effect
            if (activity.state == 4) {
                activity.frameCount++;
                // In the miss effect, imageHit1 fades over 48 frames (alpha 188 down to 0).
                // imageEffect1 fades over 12 frames (220 down to 0) while growing 5% per frame to
                // 1.6 scale.
                if (activity.frameCount <= 48) {
                    imageView = activity.findViewById(R.id.imageHit1);
                    imageView.setAlpha((48 - activity.frameCount) * 4);
                    imageView.setVisibility(View.VISIBLE);
                }
                if (activity.frameCount <= 12) {
                    imageView = activity.findViewById(R.id.imageEffect1);
                    imageView.setAlpha((12 - activity.frameCount) * 20);
                    imageView.setScaleX(1.0f + (activity.frameCount * 0.05f));
                    imageView.setScaleY(1.0f + (activity.frameCount * 0.05f));
                    imageView.setVisibility(View.VISIBLE);
                }
                // State returns to 1 before the controls below are set, so the arrow, guide text
                // and main button switch back on this same frame.
                if (activity.frameCount == 50) {
                    activity.state = 1;
                    activity.frameCount = 0;
                }
            }
            // arrow control
            if (activity.state == 1) {
                imageView = activity.findViewById(R.id.imageArrow);
                imageView.setVisibility(View.VISIBLE);
            } else {
                imageView = activity.findViewById(R.id.imageArrow);
                imageView.setVisibility(View.INVISIBLE);
            }
            // marker control
            if (activity.state != 4) {
                imageView = activity.findViewById(R.id.imageMaker2);
                imageView.setVisibility(View.VISIBLE);
            } else {
                imageView = activity.findViewById(R.id.imageMaker2);
                imageView.setVisibility(View.INVISIBLE);
            }
            // text control
            if (activity.state == 1) {
                textView = activity.findViewById(R.id.textGuide);
                textView.setText(R.string.mes_now1);
                textView.setTextColor(activity.colorDefault);
            } else if (activity.state == 2) {
                textView = activity.findViewById(R.id.textGuide);
                textView.setText(R.string.mes_now2);
                textView.setTextColor(activity.colorDefault);
            } else if (activity.state == 3) {
                textView = activity.findViewById(R.id.textGuide);
                textView.setText(R.string.mes_ok);
                textView.setTextColor(activity.colorOk);
            } else if (activity.state == 4) {
                textView = activity.findViewById(R.id.textGuide);
                textView.setText(R.string.mes_ng);
                textView.setTextColor(activity.colorNg);
            }
            // The main button shows only in states 1 and 2, so no tap can change state during a
            // clear or miss animation.
            if (activity.state == 1 || activity.state == 2) {
                ImageButton imageButton = activity.findViewById(R.id.buttonMain);
                imageButton.setVisibility(View.VISIBLE);
            } else {
                ImageButton imageButton = activity.findViewById(R.id.buttonMain);
                imageButton.setVisibility(View.INVISIBLE);
            }

            camera.setPreviewCallback(this);
        }
    }
}
