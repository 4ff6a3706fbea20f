/*
 * Downloads one app build from a HockeyApp-style REST API to a local file. main turns "--name
 * value" pairs into the static fields and requires an app id and API key. It then calls run to
 * fetch the app's version list as JSON, picks one entry by index, and passes that entry's
 * build_url to download, which saves the body to DOWNLOAD_PATH. The static fields are shared state
 * that run and download read, so they must be set first.
 */
package com.belsano;

import java.io.FileOutputStream;
import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class HockeyAppDownloader {

    public static String APP_ID;
    public static String API_KEY;
    public static String DOWNLOAD_PATH = "./myApp.apk";
    /**
     * Zero-based position in the returned app_versions array; 0 selects the first entry.
     */
    public static int APP_INDEX = 0;
    public static String API_URL = "https://rink.hockeyapp.net";

    public static void main(String[] args) {
        if (args != null && args.length > 0) {
            int index = 0;
            while (index < args.length) {
                // A bare "--" or any token without the prefix stops parsing with an error message.
                final boolean isOption = args[index].startsWith("--") &&
                        args[index].length() > 2;
                if (isOption) {
                    final int valueIndex = index + 1;
                    // The value must exist and be non-empty; for args ["--appId"], valueIndex 1
                    // equals length 1, so "Missing arguments at index: 1" is printed.
                    if (args.length > valueIndex && args[valueIndex] != null && args[valueIndex].length() != 0) {
                        switch (args[index]) {
                            case "--appId":
                                APP_ID = args[valueIndex];
                                break;
                            case "--apiKey":
                                API_KEY = args[valueIndex];
                                break;
                            case "--apiUrl":
                                API_URL = args[valueIndex];
                                break;
                            case "--downloadPath":
                                DOWNLOAD_PATH = args[valueIndex];
                                break;
                            case "--appIndex":
                                // This lies outside the later try, so a non-numeric value throws
                                // NumberFormatException out of main.
                                APP_INDEX = Integer.parseInt(args[valueIndex]);
                        }
                        // Unrecognised option names match no case yet still consume their value
                        // here.
                        index += 2;
                    } else {
                        System.out.println("Missing arguments at index: " + valueIndex);
                        return;
                    }
                } else {
                    System.out.println("Please enter valid arguments!");
                    return;
                }
            }
        }
        if (APP_ID == null || APP_ID.length() == 0) {
            System.out.println("Error! Missing app id!");
            return;
        }

        if (API_KEY == null || API_KEY.length() == 0) {
            System.out.println("Error! Missing API Key!");
            return;
        }
        try {
            String response = run(API_URL + "/api/2/apps/" + APP_ID + "/app_versions?include_build_urls=true");
            JSONObject jsonObject = new JSONObject(response);
            JSONArray appVersions = jsonObject.getJSONArray("app_versions");
            // An index past the array end throws JSONException, which the catch below prints.
            JSONObject appVersion = appVersions.getJSONObject(APP_INDEX);
            String buildURL = appVersion.getString("build_url");
            String versionCode = appVersion.getString("version");

            System.out.println("Downloading file with version code: " + versionCode);
            System.out.println("Build URL: " + buildURL);

            download(buildURL);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static String run(String url) throws IOException {
        OkHttpClient client = new OkHttpClient();

        Request request = new Request.Builder()
                .header("X-HockeyAppToken", API_KEY)
                .url(url)
                .build();

        Response response = client.newCall(request).execute();
        // The body is read whatever the status, so an error page fails later when parsed as JSON.
        return response.body().string();
    }

    static void download(String buildURL) throws Exception {
        OkHttpClient client = new OkHttpClient();

        Request request = new Request.Builder().url(buildURL).build();
        try (Response response = client.newCall(request).execute()) {
            // A non-2xx status throws before the output file is opened, so no file is created or
            // truncated.
            if (!response.isSuccessful()) throw new IOException("Failed to download file: " + response);

            try (FileOutputStream fos = new FileOutputStream(DOWNLOAD_PATH)) {
                // The whole build is loaded into memory, then written over any existing file.
                fos.write(response.body().bytes());
            }
        }
    }
}
