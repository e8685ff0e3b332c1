/*
 * Declares the Retrofit calls to the server: every method POSTs to the same script relative to the
 * client's base URL. The rquest query parameter names the server operation. The map variants send
 * a Gson-encoded JSON body. The multipart variants upload a file.
 */
package com.selravia.skillbytes.transcribeonthego.api;

import java.util.HashMap;
import java.util.List;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

public interface APIInterface {

    @POST("paperfreecontracts.php")
    Call<APIResponse> apiCallWithStringMap(@Query("rquest") String request, @Body HashMap<String, String> map);

    @POST("paperfreecontracts.php")
    Call<APIResponse> apiCallWithListMap(@Query("rquest") String request, @Body HashMap<String, List<String>> map);

    @POST("paperfreecontracts.php")
    Call<APIResponse> apiCallWithIntegerMap(@Query("rquest") String request, @Body HashMap<String, Integer> map);

    /**
     * Sends the file part together with a "file" text part carrying its name. The next method adds
     * a "username" part.
     */
    @Multipart
    @POST("paperfreecontracts.php")
    Call<APIResponse> uploadImage(@Query("rquest") String request, @Part MultipartBody.Part file, @Part("file") RequestBody fileName);

    @Multipart
    @POST("paperfreecontracts.php")
    Call<APIResponse> uploadImageWithUsername(@Query("rquest") String request, @Part MultipartBody.Part file, @Part("file") RequestBody fileName,
                                  @Part("username") RequestBody username);

}
