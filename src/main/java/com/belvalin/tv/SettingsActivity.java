/*
 * Edits the server address and password in Config and tests the connection. Also shows the current
 * version with a manual update check, and the remote-pairing code with its QR image. loadQr builds
 * the QR image address from the same pairing address that refreshPairInfo shows. It loads the
 * image and schedules itself again every 20 s until onDestroy removes the pending run.
 */
package com.belvalin.tv;

import android.os.Bundle;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.net.URLEncoder;

import org.json.JSONObject;

public class SettingsActivity extends AppCompatActivity {
    private Config config;
    private EditText serverInput, passwordInput;
    private TextView status, pair;
    private ImageView qrImage;
    /** One runnable, so onDestroy can remove the pending refresh. */
    private final Runnable qrRefresh = this::loadQr;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        config = new Config(this);
        setContentView(R.layout.activity_settings);
        serverInput = findViewById(R.id.server);
        passwordInput = findViewById(R.id.password);
        status = findViewById(R.id.status);
        pair = findViewById(R.id.pair);
        qrImage = findViewById(R.id.qr);

        serverInput.setText(config.server());
        passwordInput.setText(config.password());

        // Saves first so that the test uses the values just entered.
        findViewById(R.id.btn_test).setOnClickListener(v -> { save(false); test(); });
        // goHome only suppresses the status message; the caller closes the screen itself.
        findViewById(R.id.btn_save).setOnClickListener(v -> { save(true); finish(); });
        passwordInput.setOnEditorActionListener((v, id, e) -> {
            if (id == EditorInfo.IME_ACTION_DONE) { save(true); finish(); return true; }
            return false;
        });

        // —— 版本显示 + 应用内更新 ——
        TextView verTv = findViewById(R.id.version);
        // The null checks let the layout leave out the version text and the update button.
        if (verTv != null) verTv.setText("当前版本：v" + UpdateChecker.currentVersion(this));
        Button btnUpdate = findViewById(R.id.btn_update);
        if (btnUpdate != null) btnUpdate.setOnClickListener(v -> {
            status.setText("正在检查更新…");
            UpdateChecker.check(this, true);
        });

        refreshPairInfo();
        loadQr();
    }

    private void save(boolean goHome) {
        config.setServer(serverInput.getText().toString().trim());
        config.setPassword(passwordInput.getText().toString().trim());
        // Inputs are trimmed before storing, so stray spaces around the address or password are
        // dropped.
        if (!goHome) status.setText("已保存，正在测试…");
    }

    private void test() {
        // A new Config and Api are built for each test, after save has stored the inputs.
        Config c = new Config(this);
        Api api = new Api(c);
        status.setText("正在连接…");
        Bg.run(api::health, h -> {
            JSONObject yt = h.optJSONObject("ytdlp");
            // Shows the yt-dlp version from the health JSON, or "?" when the object or its version
            // field is missing.
            status.setText("连接成功 · yt-dlp " + (yt != null ? yt.optString("version", "?") : "?"));
        }, e -> status.setText("连接失败：" + (e.getMessage() == null ? e.toString() : e.getMessage())));
    }

    private void refreshPairInfo() {
        // Runs once, from onCreate, so the text shows the code and address as they were when the
        // screen opened.
        String code = config.pairCode();
        String url = config.server() + "/media/?remote=1&code=" + code;
        pair.setText("配对码：" + code + "\n" + url + "\n\n手机扫码即可打开遥控页；也可以手动在手机浏览器输入上面的地址。");
    }

    // 二维码图片由服务端 /api/qr 生成；密码只作为请求参数 k，不写入二维码内容
    private void loadQr() {
        String code = config.pairCode();
        String url = config.server() + "/media/?remote=1&code=" + code;
        String src;
        try {
            // The pairing address is URL-encoded as the text parameter of the server's QR
            // endpoint, which is asked for a 460-size PNG.
            src = config.server() + "/api/qr?text=" + URLEncoder.encode(url, "UTF-8") + "&format=png&size=460";
            if (!config.password().isEmpty()) src += "&k=" + URLEncoder.encode(config.password(), "UTF-8");
        } catch (Exception e) {
            // On failure no refresh is scheduled, so the QR stops refreshing.
            status.setText("二维码地址生成失败");
            return;
        }
        // Loading and then scheduling the same runnable forms a chain that reloads the image every
        // 20 s.
        ImageLoader.load(qrImage, src);
        // 每 20 秒刷新一次二维码
        Bg.postDelayed(qrRefresh, 20_000L);
    }

    @Override
    protected void onDestroy() {
        // Removing the shared runnable ends the refresh chain once the screen is gone.
        Bg.remove(qrRefresh);
        super.onDestroy();
    }
}
