/*
 * A Volley POST whose body is built once, in the constructor, as a multipart entity: the file
 * under the given part name, then one text part for each param. getBodyContentType and getBody
 * both read that same entity, so the boundary in the header matches the body. The reply is parsed
 * into a JSONObject and passed to the listener.
 */
package com.welsaro.ocrdrivinglicense.util;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import org.apache.http.HttpEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * 以multipart/form-data上传一个文件及参数, 按JSON解析应答的Volley请求
 */
public class MultipartJsonObjectRequest extends Request<JSONObject> {

    private final Response.Listener<JSONObject> listener;
    private final HttpEntity entity; // multipart请求体

    public MultipartJsonObjectRequest(String url, Response.Listener<JSONObject> listener,
                                      Response.ErrorListener errorListener, String fileName, File file,
                                      Map<String, String> params) {
        super(Method.POST, url, errorListener);
        this.listener = listener;
        // fileName becomes the form field name of the binary part.
        MultipartEntityBuilder builder = MultipartEntityBuilder.create().addBinaryBody(fileName, file);
        // A null map sends the file part alone.
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                builder.addTextBody(param.getKey(), param.getValue());
            }
        }
        entity = builder.build();
    }

    @Override
    public String getBodyContentType() {
        return entity.getContentType().getValue();
    }

    @Override
    public byte[] getBody() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            entity.writeTo(out);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return out.toByteArray();
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // The charset comes from the reply's Content-Type header. Text that is not valid JSON
            // becomes a ParseError for the error listener.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            return Response.success(new JSONObject(json), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JSONException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        listener.onResponse(response);
    }
}
