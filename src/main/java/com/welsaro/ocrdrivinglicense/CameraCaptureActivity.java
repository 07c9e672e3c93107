/*
 * Scans a driving licence with the camera, authenticates with a recognition server and returns the
 * recognized fields to the caller. onCreate wires the back and torch buttons, builds a Volley
 * queue and posts an auth request whose headers come from the native sign(); a successful reply
 * hands the server timestamp and signature to the native auth. When the base class delivers a
 * decoded frame to dealDecode, the image is saved as a private JPEG, its bytes go on the launching
 * intent, and ocr() uploads the file. Every outcome that ends the screen goes through
 * ResultHandler, which sets the result code and finishes.
 */
package com.welsaro.ocrdrivinglicense;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.welsaro.ocrdrivinglicense.util.MultipartJsonObjectRequest;
import com.welsaro.ocrdrivinglicense.view.ProgressHUD;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 驾驶证识别相机工作类
 */
public class CameraCaptureActivity extends BaseCaptureActivity {

    /** 识别错误代码 */
    public static final int CANCELED = 100; // 用户取消
    /**
     * Server errcode values are passed straight through as the activity result code, so SUCCESS
     * and the codes from 1 up must match the server's; CANCELED is set only locally by
     * onBackPressed and lies outside that range.
     */
    public static final int SUCCESS = 0; // 识别成功
    public static final int INVALID_BUNDLE_ID = 1; // 包名不有效
    public static final int MAX_DEVICES_EXCEEDED = 2; // 设备数达到最大限制
    public static final int INSUFFICENT_BALANCE = 3; // 帐号余额不足
    public static final int INTERNAL_SERVER_ERROR = 4; // 内部服务器错误
    public static final int NETWORK_CONNECTION_ERROR = 5; // 网络连接错误
    public static final int UNAUTH_READ_PHONE_STATE = 6; // 无权限获取手机标识码
    public static final int UNATH_CAMERA = 7; // 无权限调用相机
    public static final int READ_EXTERNAL_STORAGE = 8; // 无权限读取外部存储
    public static final int WRITE_EXTERNAL_STORAGE = 9; // 无权限写入外部存储

    /**
     * Also the Volley tag on both requests, which lets onDestroy cancel everything this screen
     * queued.
     */
    private static final String TAG = CameraCaptureActivity.class.getSimpleName(); // 类名

    /**
     * Name inside the app's private files directory; written by dealDecode, read by ocr and
     * removed in onDestroy.
     */
    private static final String DRIVING_LICENSE_FILE = "driving_license.jpg"; // 驾驶证图片文件名

    /**
     * Default base URL; each request reads the ocr.server system property when it is built and
     * falls back to this.
     */
    private static final String SERVER = "http://203.0.113.10:9900"; // 识别服务器默认地址, 系统属性ocr.server可另设

    /**
     * Starts false; each tap on the light button flips it and pushes the new state to the camera.
     */
    private boolean isLightOn = false; // 灯是否亮

    private SurfaceView surfaceView; // 相机预览视图
    private AutoScannerView autoScannerView; // 扫描框
    private ImageButton back; // 返回键
    private ImageButton light; // 灯按钮

    /**
     * Created only when ocr() starts an upload, so it is still null if authentication fails, which
     * is why ResultHandler checks it.
     */
    private ProgressHUD progressHUD; // 进度环
    private RequestQueue requestQueue; // Volley网络请求队列

    /**
     * A static nested handler with a weak reference, so queued result messages do not keep a
     * finished activity reachable.
     */
    private final ResultHandler handler = new ResultHandler(this); // 弱引用

    static {
        // Loads the native library that supplies sign() and the native auth(int, String).
        System.loadLibrary("drivinglicensepreprocess-1.0");
    }

    /**
     * 负责消息发送Handler
     */
    private static class ResultHandler extends Handler {
        private final WeakReference<CameraCaptureActivity> mActivity;

        public ResultHandler(CameraCaptureActivity activity) {
            mActivity = new WeakReference<CameraCaptureActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // Null once the activity has been collected; the message is then dropped.
            CameraCaptureActivity activity = mActivity.get();
            if (activity != null) {
                // 关闭进度环(认证失败时进度环尚未显示)
                if (activity.progressHUD != null) {
                    activity.progressHUD.dismiss();
                }
                // Only SUCCESS hands back the launching intent, which by then carries the image
                // bytes and recognized fields; any other code finishes with no data.
                if (msg.what == SUCCESS) {
                    activity.setResult(SUCCESS, activity.getIntent());
                } else {
                    activity.setResult(msg.what);
                }
                activity.finish();
            }
        }
    }

    // ===============================================Activity重写方法===============================================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_capture);

        surfaceView = findViewById(R.id.preview_view);
        autoScannerView = findViewById(R.id.autoscanner_view);

        // 返回按钮监听
        back = findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // 灯按钮监听
        light = findViewById(R.id.light);
        light.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isLightOn = !isLightOn;
                cameraManager.setTorch(isLightOn);
                // The icon shows what the next tap does: light_off while the torch is on, light_on
                // while it is off.
                if (isLightOn) {
                    light.setBackgroundResource(R.drawable.light_off);
                } else {
                    light.setBackgroundResource(R.drawable.light_on);
                }
            }
        });

        // The queue must exist before auth(), which adds its request at once, so authentication
        // runs alongside the camera preview.
        requestQueue = Volley.newRequestQueue(this); // 建立Volley请求队列
        auth(); // 调用认证方法
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Done on every resume so the scan frame view uses the camera manager held by the base
        // class.
        autoScannerView.setCameraManager(cameraManager);
    }

    @Override
    protected void onDestroy() {
        // Cancelling by tag stops pending auth or OCR callbacks from reaching a destroyed
        // activity; the saved JPEG is then removed.
        requestQueue.cancelAll(TAG);
        deleteFile(DRIVING_LICENSE_FILE);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Does not call super; setting CANCELED lets the caller tell a user exit from a failure
        // code.
        setResult(CANCELED);
        finish();
    }

    // ===============================================重写父类方法===============================================

    @Override
    public SurfaceView getSurfaceView() {
        // Falls back to a direct lookup while the field is still null, which holds until onCreate
        // has run setContentView and assigned it.
        return surfaceView == null ? findViewById(R.id.preview_view) : surfaceView;
    }

    @Override
    public void dealDecode(byte[] drivingLicenseData, byte[] portraitData) {
        // A null licence image is ignored, so scanning continues with the next frame.
        if (drivingLicenseData != null) {
            onPause(); // 暂停相机使用
            // 将图片写入文件
            try {
                // Re-encodes at JPEG quality 50 for the upload; an IOException is only printed,
                // and ocr() sends nothing unless the file exists.
                FileOutputStream out = openFileOutput(DRIVING_LICENSE_FILE,
                        MODE_PRIVATE);
                Bitmap drivingLicenseBitmap = BitmapFactory.decodeByteArray(
                        drivingLicenseData, 0, drivingLicenseData.length);
                drivingLicenseBitmap.compress(Bitmap.CompressFormat.JPEG, 50,
                        out);
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The launching intent gathers everything returned to the caller: full-quality image
            // bytes here, recognized fields later in ocr(); portraitData may be null, since
            // DecodeHandler adds a portrait only for side 0.
            Intent intent = getIntent();
            intent.putExtra("driving_license_bitmap", drivingLicenseData);
            intent.putExtra("portrait_bitmap", portraitData);
            intent.putExtra("side", DrivingLicensePreprocess.getSide());
            ocr(); // 调用OCR方法
        }
    }

    // ===============================================无线网络相关代码===============================================

    /**
     * 将服务器返回的时间戳和签名传给本地库
     *
     * @param timestamp 服务器当前时间戳
     * @param signature 服务器签名
     */
    public static native void auth(int timestamp, String signature);

    /**
     * 认证函数
     */
    private void auth() {
        // Headers come from getHeaders below, so sign() runs when Volley sends the request rather
        // than here.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, System.getProperty("ocr.server", SERVER) + "/drivinglicense/auth", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // SUCCESS passes the timestamp and signature to the native auth; a positive
                    // code finishes the activity through ResultHandler; a negative code or a JSON
                    // error only leaves a trace.
                    int errCode = jsonObject.getInt("errcode");
                    if (errCode == SUCCESS) {
                        JSONObject entity = jsonObject.getJSONObject("entity");
                        int timestamp = entity.getInt("timestamp");
                        String signature = entity.getString("signature");
                        auth(timestamp, signature);
                    } else if (errCode > SUCCESS) {
                        handler.sendEmptyMessage(errCode);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Failures here only log and toast and send no result message, so the activity
                // stays open.
                if (volleyError instanceof NoConnectionError) {
                    Log.e(TAG, "网络无法连接");
                    Toast.makeText(CameraCaptureActivity.this, "网络无法连接", Toast.LENGTH_SHORT).show();
                }
                if (volleyError instanceof TimeoutError) {
                    Log.e(TAG, "网络超时");
                    Toast.makeText(CameraCaptureActivity.this, "网络超时", Toast.LENGTH_SHORT).show();
                }
                if (volleyError.getMessage() != null) {
                    Log.e(TAG, volleyError.getMessage());
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                // sign() must return at least five |-separated fields in this order, or the
                // indexing below throws; the pipe is escaped because split takes a regex.
                String result = sign(); // 获取参数
                String[] splitResult = result.split("\\|");
                params.put("bundle_id", splitResult[0]);
                params.put("device_id", splitResult[1]);
                params.put("timestamp", splitResult[2]);
                params.put("nonce", splitResult[3]);
                params.put("signature", splitResult[4]);

                return params;
            }
        };
        stringRequest.setTag(TAG);
        requestQueue.add(stringRequest);
    }

    /**
     * 获取认证所需要的请求头参数
     *
     * @return 以|分隔的bundle_id、device_id、timestamp、nonce、signature
     */
    public native String sign();

    /**
     * 发送驾驶证识别请求<br/>
     * image_file:图片文件
     */
    private void ocr() {
        // If the file is absent no request is sent and the progress ring never appears.
        File file = getFileStreamPath(DRIVING_LICENSE_FILE);
        if (file.exists() && file.isFile()) {
            progressHUD = ProgressHUD.show(CameraCaptureActivity.this, "识别中...", true, null);
            MultipartJsonObjectRequest jsonObjectRequest = new MultipartJsonObjectRequest(System.getProperty("ocr.server", SERVER) + "/drivinglicense/ocr/front", new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonObject) {
                    try {
                        // A positive errcode is forwarded as the result; a negative one sends no
                        // message.
                        int errCode = jsonObject.getInt("errcode");
                        if (errCode == SUCCESS) {
                            JSONObject entity = jsonObject.getJSONObject("entity");
                            // getString throws if any key is missing, which lands in the catch
                            // below and reports INTERNAL_SERVER_ERROR.
                            Intent intent = getIntent();
                            intent.putExtra("name", entity.getString("name"));
                            intent.putExtra("gender", entity.getString("gender"));
                            intent.putExtra("nationality", entity.getString("nationality"));
                            intent.putExtra("birthday", entity.getString("birthday"));
                            intent.putExtra("issue_date", entity.getString("issue_date"));
                            intent.putExtra("address", entity.getString("address"));
                            intent.putExtra("license_number", entity.getString("license_number"));
                            intent.putExtra("class", entity.getString("class"));
                            intent.putExtra("valid_from", entity.getString("valid_from"));
                            intent.putExtra("valid_for", entity.getString("valid_for"));
                            intent.putExtra("valid_date", entity.getString("valid_date"));
                            intent.putExtra("issued_by", entity.getString("issued_by"));
                            handler.sendEmptyMessage(SUCCESS);
                        } else if (errCode > SUCCESS) {
                            handler.sendEmptyMessage(errCode);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        handler.sendEmptyMessage(INTERNAL_SERVER_ERROR);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    if (volleyError instanceof NoConnectionError) {
                        Log.e(TAG, "网络无法连接");
                        Toast.makeText(CameraCaptureActivity.this, "网络无法连接", Toast.LENGTH_SHORT).show();
                    }
                    if (volleyError instanceof TimeoutError) {
                        Log.e(TAG, "网络超时");
                        Toast.makeText(CameraCaptureActivity.this, "网络超时", Toast.LENGTH_SHORT).show();
                    }
                    if (volleyError.getMessage() != null) {
                        Log.e(TAG, volleyError.getMessage());
                    }
                    // Any Volley failure, timeout included, ends the screen with
                    // NETWORK_CONNECTION_ERROR after the optional toast.
                    handler.sendEmptyMessage(NETWORK_CONNECTION_ERROR);
                }
            }, "image_file", file, null) {
                // Same five signed headers as the auth request, computed again from sign() for
                // this upload.
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<String, String>();
                    String result = sign(); // 获取参数
                    String[] splitResult = result.split("\\|");
                    params.put("bundle_id", splitResult[0]);
                    params.put("device_id", splitResult[1]);
                    params.put("timestamp", splitResult[2]);
                    params.put("nonce", splitResult[3]);
                    params.put("signature", splitResult[4]);

                    return params;
                }
            };
            jsonObjectRequest.setTag(TAG);
            requestQueue.add(jsonObjectRequest);
        }
    }

}
