/*
 * Declares the app's HTTP API as a Retrofit interface, where each method maps to one endpoint and
 * Retrofit builds the request from its annotations: @Path arguments go into the URL, @Query
 * arguments into the query string, and @Field or @Part arguments into the body. Every method
 * returns an RxJava Observable of a ServiceHelper result type, so the request is sent when the
 * Observable is subscribed, and the parsed response or error arrives through that stream. The
 * endpoints cover phone sign-up, app version and about info, locations, categories, places keyed
 * by pelak (with comments, rates, media and contacts), and user profile changes.
 */
package ir.nordetor.biyab.Service;

import io.reactivex.Observable;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface WebService {

    /**
     * An absolute URL ending in a slash; the endpoint paths below have no leading slash, so
     * Retrofit resolves them beneath the path of whatever base URL the client is built with rather
     * than at the host root.
     */
    String getValidationCode="https://api.service.example/v1/";

    @FormUrlEncoded
    @POST("Users/{phone}/RequestRegisterUser")
    Observable<ServiceHelper.GetStringResult> validationCode(@Path("phone") String phone , @Field("package_name") String packageName , @Field("current_version") String currentVersion);

    /**
     * The package name is fixed in the relative URL, so this call always asks for that one app's
     * change log and takes no arguments.
     */
    @GET("Apps/ChangeLog?package_name=net.biyab.app")
    Observable<ServiceHelper.GetVersionCodeProgramResult> getListCurrentVersionProgram();

    @GET("Apps/CheckUpdate")
    Observable<ServiceHelper.GetProgramResult> getNewVersionProgram(@Query("package_name") String packageName , @Query("current_version") String current_version);

    @GET("Locations?client_name=BiyabApp")
    Observable<ServiceHelper.GetProvinces> getLocations(@Query("input_type") String inputType , @Query("input_value") String inputValue , @Query("output_type") String outputType);

    @POST("Users/{phone}/RegisterUser")
    @FormUrlEncoded
    Observable<ServiceHelper.RegisterUser> registerUser(@Path("phone")String phone , @Field("confirm_code")String codeConfirm , @Field("client_id") String clientId , @Field("scope")String scope , @Field("client_name") String clientName);

    @GET("Categories?type=main&client_name=BiyabApp")
    Observable<ServiceHelper.GetCategoryMain> getCategoryMain();

    @GET("Categories")
    Observable<ServiceHelper.GetCategoryMain> getAllCategory(@Query("type") String type , @Query("page") String numberPage ,@Query("client_name") String clientName);

    @GET("Categories")
    Observable<ServiceHelper.GetCategoryMain> getAllCategoryLevel2(@Query("type") String type , @Query("page") String numberPage , @Query("level1_id") String categoryLevel1 , @Query("client_name") String clientName);

    @GET("Collections/Nearby")
    Observable<ServiceHelper.GetListPlaceArroundMe> getListPlaceArroundMe(@Query("gps") String gps , @Query("page") String number , @Query("client_name") String clietName );

    @GET("Collections/Nearby")
    Observable<ServiceHelper.GetListPlaceArroundMe> getListPlaceArroundMeFilter(@Query("gps") String gps, @Query("page") String numberPage, @Query("client_name") String clientName, @Query("distance") String distance, @Query("category_id") String categoryid, @Query("collection_name") String collectionName, @Query("rate_min") String rateMin, @Query("rate_max") String rateMax, @Query("avatar_size") String avatar_size);

    @GET("Collections/{pelak}/InfoBiyab")
    Observable<ServiceHelper.GetInfoPlace> getInfoPlace(@Path("pelak") String pelak , @Query("client_name") String clientName);

    /**
     * The place's pelak is substituted into the path, while paging and the other filters travel as
     * query parameters.
     */
    @GET("Collections/{pelak}/Pps")
    Observable<ServiceHelper.GetCommnetList> getCommentList(@Path("pelak") String pelak , @Query("page") String numberPage , @Query("types") String type, @Query("messgae") String message , @Query("client_name") String clientName , @Query("avatar_size") String avatar_size);

    @GET("Users/{user_code}/Slides?client_name=BiyabApp")
    Observable<ServiceHelper.GetSliderMain> getSliderMain(@Path("user_code") String userCode);

    /**
     * First of three place-registration calls: it posts a name and category and returns a
     * GetInfoPlace, and registerPlaceStep2 and registerPlaceStep3 then need an existing pelak in
     * their path to add an address and a contact.
     */
    @POST("Collections")
    @FormUrlEncoded
    Observable<ServiceHelper.GetInfoPlace> registerPlaceStep1(@Field("name") String name , @Field("category_id") String categoryId);

    @POST("Collections/{pelak}/Address")
    @FormUrlEncoded
    Observable<ServiceHelper.GetInfoPlace> registerPlaceStep2(@Path("pelak") String collectionId , @Field("geo_point") String gpsPoint , @Field("city_id") String cityId , @Field("address") String address);

    @POST("Collections/{pelak}/Contact")
    @FormUrlEncoded
    Observable<ServiceHelper.GetInfoPlace> registerPlaceStep3(@Path("pelak") String collectionId , @Field("type_id") String typeId , @Field("value") String value , @Field("usage_id") String usageId);

    /**
     * Unlike the other edits, this PUT has no form body: name and category_id are sent as query
     * parameters in the URL, and the pelak in the path selects the place.
     */
    @PUT("Collections/RequestCollections/{pelak}")
    Observable<ServiceHelper.GetStringResult> editPlace(@Path("pelak") String collectionId,@Query("name") String name , @Query("category_id") String categoryId);

    @PUT("Collections/{pelak}/RequestAddress/{address_id}")
    @FormUrlEncoded
    Observable<ServiceHelper.GetStringResult> addressEditPlace(@Path("pelak") String collectionId , @Path("address_id") String addressId , @Field("geo_point") String gpsPoint , @Field("city_id") String cityId , @Field("address") String address);

    @PATCH("Users/{user_code}/EditProfile")
    @FormUrlEncoded
    Observable<ServiceHelper.GetStringResult> getResponseEditProfile(@Path("user_code") String userCode , @Field("name") String name , @Field("family") String family , @Field("sex_id") String sexId , @Field("birth_year") String dateBirth);

    @GET("Apps/About")
    Observable<ServiceHelper.GetAboutMe> getAboutMe(@Query("package_name") String packageName , @Query("current_version") String current_version);

    @GET("DataValues")
    Observable<ServiceHelper.GetListConbobox> getDataCombobox(@Query("group_data") String type);

    /**
     * POST with nothing but a path value, so the request carries an empty body.
     */
    @POST("Collections/{pelak}/RequestOwnership")
    Observable<ServiceHelper.GetStringResult> ownerPlace(@Path("pelak") String collectionId);

    @POST("Collections/{pelak}/Rate")
    @FormUrlEncoded
    Observable<ServiceHelper.GetStringResult> sendRate(@Path("pelak") String collectionId , @Field("rate") String rateCount);

    @POST("Collections/{pelak}/Pps")
    @FormUrlEncoded
    Observable<ServiceHelper.GetSendCommnetResult> sendComment(@Path("pelak") String collectionId , @Field("types") String types , @Field("message") String message);

    @POST("Collections/{pelak}/Suggestion")
    @FormUrlEncoded
    Observable<ServiceHelper.GetStringResult> sendReportPlace(@Path("pelak") String collectionId , @Field("suggest_id") String suggestId , @Field("description") String description , @Field("user_code") String userCode);

    @POST("Apps/Pps")
    @FormUrlEncoded
    Observable<ServiceHelper.GetReportProgramResult> sendCommentForProgram(@Field("message") String message);

    @Multipart
    @POST("Users/{user_code}/Uploads")
    Observable<ServiceHelper.RegisterUser> sendImageProfile(@Path("user_code") String codeUser , @Part("name")RequestBody titleMedia , @Part("type")RequestBody typeMedia , @Part("privacy_level") RequestBody pplTitle , @Part MultipartBody.Part fileImage , @Part("description") RequestBody desc , @Part("is_avatar") RequestBody isAvatar);

    /**
     * Same multipart layout as sendImageProfile, but the user code travels as a body part and the
     * place's pelak is in the path.
     */
    @Multipart
    @POST("Collections/{pelak}/RequestUploads")
    Observable<ServiceHelper.RegisterUser> sendImagePlace(@Path("pelak")String collectionId , @Part("name") RequestBody titleMedia , @Part("type") RequestBody typeMedia , @Part("privacy_level") RequestBody pplTitle , @Part MultipartBody.Part fileImage , @Part("description") RequestBody desc , @Part("is_avatar") RequestBody isAvatar , @Part("user_code") RequestBody codeUser);

    @PATCH("Users/{user_code}/ChangePassword")
    @FormUrlEncoded
    Observable<ServiceHelper.ChangePassword> changePassword(@Path("user_code") String codeUser, @Field("new_password") String pass, @Field("client_id") String clienId, @Field("scope") String scope);

    @PATCH("Users/{user_code}/EditFavoriteCategories")
    @FormUrlEncoded
    Observable<ServiceHelper.GetStringResult> editFavoritUser(@Path("user_code") String userCode, @Field("categories") String categorys);

    @GET("Users/{user_code}/MyCollections")
    Observable<ServiceHelper.GetListPlaceArroundMe> getListPlaceMe(@Path("user_code") String code  , @Query("client_name") String clientName ,@Query("page") String page , @Query("type") String type);

    @GET("Users/{user_code}/Pps")
    Observable<ServiceHelper.GetListPlaceArroundMe> getListCommentMe(@Path("user_code") String userCode , @Query("client_name") String clientName ,@Query("page") String page , @Query("avatar_size") String avatarSize );

    /**
     * Both path values are required: the pelak picks the place and the second value picks the
     * upload to delete; no body is sent.
     */
    @DELETE("Collections/{pelak}/RequestUploads/{attachmentFilesID}")
    Observable<ServiceHelper.GetStringResult> deleteImagePlace(@Path("pelak") String collectionId , @Path("attachmentFilesID") String upload);

    @PATCH("Users/{user_code}/ChangeLocation")
    @FormUrlEncoded
    Observable<ServiceHelper.GetStringResult> cahngeLocation(@Path("user_code") String userCode , @Field("city") String city);

    @DELETE("Collections/{pelak}/Contact/{contact_id}")
    Observable<ServiceHelper.GetStringResult> contactDeletePlace(@Path("pelak") String collectionId , @Path("contact_id")String collectionPhoneId);
}
