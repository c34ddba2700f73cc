/*
 * Wraps each backend endpoint in a static method. The caller's arguments are forwarded, sometimes
 * reordered and joined by fixed values from the static fields at the bottom, to the web service
 * object that ServiceFactory.createWebService returns, and the resulting stream is bound to the
 * caller's observer. The nested ServiceResault subclasses are the types those observers receive,
 * and each one fixes what data holds. Several methods first read the installed app's versionName
 * through Beeyab.context, so that context must be set before they run. The two upload methods
 * build their multipart parts with getRequest and getFilePart on the calling thread, before any
 * subscription.
 */
package ir.nordetor.biyab.Service;

import android.content.pm.PackageManager;
import android.view.View;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import ir.nordetor.biyab.Application.Beeyab;
import ir.nordetor.biyab.Model.AboutMeModel;
import ir.nordetor.biyab.Model.CurrentVersionModel;
import ir.nordetor.biyab.Model.DataComboboxModel;
import ir.nordetor.biyab.Model.ImageSliderModel;
import ir.nordetor.biyab.Model.ListCategoryMainModel;
import ir.nordetor.biyab.Model.ListCommentModel;
import ir.nordetor.biyab.Model.ListPlaceModel;
import ir.nordetor.biyab.Model.ListProvincesModel;
import ir.nordetor.biyab.Model.PlaceModel;
import ir.nordetor.biyab.Model.ProgramModel;
import ir.nordetor.biyab.Model.ReportModel;
import ir.nordetor.biyab.Model.UserModel;

import java.io.File;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * Each method builds a web service through ServiceFactory.createWebService. The second argument is
 * the caller's token, or "" where none is passed. Each method runs the call on a
 * new thread and delivers results to the observer on the Android main thread. Methods return at
 * once, and failures reach the observer's onError. Because every call starts its own thread,
 * bursts of calls are not pooled.
 */
public class ServiceHelper {

    /**
     * Sends the phone with the fixed packageName and the running app's versionName, and passes no
     * token.
     */
    public static void getValidationCode(String phone,
                                         Observer<? super GetStringResult> o) {
        // If the package lookup fails with NameNotFoundException, the catch only logs it and the
        // request still goes out with this initial value.
        String version = "";
        try {
            version = Beeyab.context.getPackageManager().getPackageInfo(Beeyab.context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        ServiceFactory.createWebService(List.class, "").validationCode(phone, packageName, version)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(o);
    }

    public static void getResultRegisterUser(String phone, String confirmCode,
                                             Observer<? super RegisterUser> o) {
        // ClientId, Scope and client_name come from the static fields and follow the caller's
        // phone and confirmCode. The data delivered is a UserModel.
        ServiceFactory.createWebService(List.class, "").registerUser(phone, confirmCode, ClientId, Scope, client_name)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(o);
    }

    /**
     * Unlike registerUser, this sends ClientId and Scope but not client_name, and the caller's
     * token goes to the factory.
     */
    public static void getResultChangePassword(String newPassword, String userCode, String token,
                                               Observer<? super ChangePassword> o) {
        // The service method takes userCode before newPassword, the reverse of this method's
        // parameters. Keep the two aligned if either signature changes.
        ServiceFactory.createWebService(List.class, token).changePassword(userCode, newPassword, ClientId, Scope)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(o);
    }

    /**
     * The token goes to the factory, and userCode is the only value the service method receives.
     */
    public static void getListSliderMain(String token, String userCode, Observer<? super GetSliderMain> o) {
        ServiceFactory.createWebService(List.class, token).getSliderMain(userCode)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(o);
    }

    /**
     * Takes no request values and no token. The same GetCategoryMain type also serves the two
     * paged category methods below.
     */
    public static void getListCategoryMain(Observer<? super GetCategoryMain> o) {
        ServiceFactory.createWebService(List.class, "").getCategoryMain()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(o);
    }

    public static void getListAllCategory(String page, Observer<? super GetCategoryMain> o) {
        // The fixed "1" goes first where getListAllCategoryLevel2 passes "2", then the caller's
        // page string unchanged, then client_name.
        ServiceFactory.createWebService(List.class, "").getAllCategory("1", page, client_name)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(o);
    }

    public static void getListAllCategoryLevel2(String page, String categoryId, Observer<? super GetCategoryMain> o) {
        // The caller's page goes second, after the fixed "2".
        ServiceFactory.createWebService(List.class, "").getAllCategoryLevel2("2", page, categoryId, client_name)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(o);
    }

    /**
     * Forwards inputType, inputValue and outputType unchanged, with no token. The data delivered
     * is a ListProvincesModel.
     */
    public static void getLocations(String inputType, String inputValue, String outputType, Observer<? super GetProvinces> o) {
        ServiceFactory.createWebService(List.class, "").getLocations(inputType, inputValue, outputType)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(o);
    }

    public static void changeLocation(String token, String userCode, String city,
                                      Observer<? super GetStringResult> o) {
        // Both userCode and city go to the service unchanged, and the token goes to the factory.
        ServiceFactory.createWebService(List.class, token).cahngeLocation(userCode, city)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(o);
    }

    public static void getListPlaceArroundMe(String token, String gps, String page,
                                             Observer<? super GetListPlaceArroundMe> o) {
        // gps and page are passed as the caller's strings without parsing, and client_name is
        // appended third.
        ServiceFactory.createWebService(List.class, token).getListPlaceArroundMe(gps, page, client_name)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(o);
    }

    /**
     * Delivers the same GetListPlaceArroundMe type as getListPlaceArroundMe, so one observer type
     * can handle both the plain and the filtered list.
     */
    public static void getListPlaceArroundMeFilter(String token, String gps,
                                                   String page, String distance, String categoryId,
                                                   String collectionName, String rateMin, String rateMax,
                                                   String avatarSize, Observer<? super GetListPlaceArroundMe> o) {
        // client_name is inserted third, between page and distance. The service's argument
        // order differs from this method's.
        ServiceFactory.createWebService(List.class, token).getListPlaceArroundMeFilter(gps, page, client_name, distance, categoryId, collectionName, rateMin, rateMax, avatarSize)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(o);
    }

    public static void editProfile(String token, String userCode, String name,
                                   String family, String sexId, String birthYear, Observer<? super GetStringResult> o) {

        // The five profile values go in parameter order, and none is checked for null or empty
        // here.
        ServiceFactory.createWebService(List.class, token).getResponseEditProfile(userCode, name, family, sexId, birthYear)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(o);
    }

    public static void getCommnetList(String token, String pelak, String page,
                                      String types, String message,
                                      Observer<? super GetCommnetList> o) {
        // client_name and the fixed "medium" are appended after the caller's values.
        ServiceFactory.createWebService(List.class, token).getCommentList(pelak, page, types, message, client_name, "medium")
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(o);
    }

    public static void sendCommnet(String token, String pelak, String types, String message,
                                   Observer<? super GetSendCommnetResult> o) {
        // The result's data is itself a GetStringResult, so the string sits two levels down in
        // result.data.data, and each level has its own state and description.
        ServiceFactory.createWebService(List.class, token).sendComment(pelak, types, message)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(o);
    }

    public static void getInfoPlace(String token, String id, Observer<? super GetInfoPlace> o) {
        // Sends id and client_name. The data delivered is a PlaceModel.
        ServiceFactory.createWebService(List.class, token).getInfoPlace(id, client_name)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(o);
    }

    /**
     * Steps 2 and 3 take a pelak that step 1 does not. This class neither orders the steps nor
     * carries the pelak between them, so the caller must supply it. All three steps deliver
     * GetInfoPlace.
     */
    public static void stepRegisterPlace1(String token, String name, String categoryId,
                                          Observer<? super GetInfoPlace> o) {
        ServiceFactory.createWebService(List.class, token).registerPlaceStep1(name, categoryId)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(o);
    }

    public static void stepRegisterPlace2(String token, String pelak, String geoPoint, String cityId, String address,
                                          Observer<? super GetInfoPlace> o) {
        // geoPoint, cityId and address are forwarded after the pelak as strings, with no parsing.
        ServiceFactory.createWebService(List.class, token).registerPlaceStep2(pelak, geoPoint, cityId, address)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(o);
    }

    public static void stepRegisterPlace3(String token, String pelak, String typeId, String value, String usageId,
                                          Observer<? super GetInfoPlace> o) {
        // typeId, value and usageId are forwarded unchanged after the pelak.
        ServiceFactory.createWebService(List.class, token).registerPlaceStep3(pelak, typeId, value, usageId)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(o);
    }


    public static void getResultOwnerPlace(String token, String pelak,
                                           Observer<? super GetStringResult> o) {
        // Only the pelak is sent, and the token goes to the factory.
        ServiceFactory.createWebService(List.class, token).ownerPlace(pelak)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(o);
    }

    public static void getListConbobox(String grouped_id, Observer<? super GetListConbobox> o) {
        // Passes no token, and grouped_id alone picks the list. The data is a list of
        // DataComboboxModel.
        ServiceFactory.createWebService(List.class, "").getDataCombobox(grouped_id)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(o);
    }

    /**
     * Delivers GetListPlaceArroundMe, the same type as the place lists, and sends "medium" fourth
     * after client_name and page.
     */
    public static void getListMyComment(String userCode, String page,
                                        Observer<? super GetListPlaceArroundMe> o) {
        // userCode goes in the request path here, and the factory gets "" as the token.
        ServiceFactory.createWebService(List.class, "").getListCommentMe(userCode, client_name, page, "medium")
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(o);
    }

    /**
     * The caller's type goes last, after client_name and page.
     */
    public static void getListMyPlace(String userCode, String page, String type,
                                      Observer<? super GetListPlaceArroundMe> o) {
        // As in getListMyComment, userCode goes in the path, and the factory gets "" as the token.
        ServiceFactory.createWebService(List.class, "").getListPlaceMe(userCode, client_name, page, type)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(o);
    }

    public static void getResultSendRate(String token, String pelak, String rate,
                                         Observer<? super GetStringResult> o) {
        // rate is sent as the caller's string, and nothing here checks its range.
        ServiceFactory.createWebService(List.class, token).sendRate(pelak, rate)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(o);
    }

    /**
     * A null type or privacyLevel makes getRequest throw, and a null file makes getFilePart throw.
     * Both happen on the calling thread before subscription, so the exception reaches the caller
     * and not the observer's onError.
     */
    public static void uploadImageProfile(String token, String userCode, String type,
                                          String privacyLevel, File file,
                                          Observer<? super RegisterUser> o) {
        // The service maps these parts by position. Caption, type, privacyLevel, file, "pic" and
        // "1" must stay in this order. userCode is sent outside the multipart parts.
        ServiceFactory.createWebService(List.class, token).sendImageProfile(userCode,
                getRequest("عکس پرسنلی"),
                getRequest(type),
                getRequest(privacyLevel),
                getFilePart(file, "files[]", null),
                getRequest("pic"),
                getRequest("1"))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(o);
    }

    /**
     * The same null rules as uploadImageProfile hold. Here userCode also passes through
     * getRequest, so a null userCode throws on the calling thread too.
     */
    public static void uploadImagePlace(String token, String userCode, String pelak,
                                        String type, String privacyLevel, File file,
                                        Observer<? super RegisterUser> o) {
        // This uses the same part order as uploadImageProfile, but the flag part is "0" and
        // userCode goes last as a part. The pelak is the leading argument.
        ServiceFactory.createWebService(List.class, token).sendImagePlace(pelak,
                getRequest("عکس مکان"),
                getRequest(type),
                getRequest(privacyLevel),
                getFilePart(file, "files[]", null),
                getRequest("pic"),
                getRequest("0"),
                getRequest(userCode))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(o);
    }

    private static RequestBody getRequest(String s) {
        // OkHttp encodes the string as UTF-8. Since MultipartBody.FORM names no charset, it adds
        // "; charset=utf-8" to the part's media type, so the non-ASCII captions above are sent as
        // UTF-8 bytes.
        return RequestBody.create(MultipartBody.FORM, s);
    }

    /**
     * The file part is built only when itemView is null, which every caller here passes. The part
     * is named partName and carries file.getName() as its filename. OkHttp reads the file when the
     * request is written, so the file must still exist until the upload runs.
     */
    private static MultipartBody.Part getFilePart(File file, String partName, View itemView) {
        RequestBody requestfile = null;
        if (itemView == null) {
            requestfile =
                    RequestBody.create(MediaType.parse("multipart/form-data"),
                            file);
        }
        // file.getName() runs whatever itemView is, so a null file throws here. Only the last path
        // segment is sent as the filename, so /sdcard/a/b.jpg goes as b.jpg.
        return MultipartBody.Part.createFormData(partName, file.getName(), requestfile);
    }

    public static void sendReportPlace(String token, String pelak, String suggestId,
                                       String description, String userCode, Observer<? super GetStringResult> o) {
        // userCode goes last, after pelak, suggestId and description.
        ServiceFactory.createWebService(List.class, token).sendReportPlace(pelak, suggestId, description, userCode)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(o);
    }

    public static void editFavoritCategory(String token, String userCode, String categories,
                                           Observer<? super GetStringResult> o) {
        // categories goes as one string, in whatever format the caller builds it.
        ServiceFactory.createWebService(List.class, token).editFavoritUser(userCode, categories)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(o);
    }

    public static void updatePlace(String token, String pelak, String name, String categoryId,
                                   Observer<? super GetStringResult> o) {
        ServiceFactory.createWebService(List.class, token).editPlace(pelak, name, categoryId)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(o);
    }

    /**
     * addressId goes second, between the pelak and the geoPoint, cityId and address values that
     * stepRegisterPlace2 also sends.
     */
    public static void updatePlaceAddress(String token, String pelak, String addressId,
                                          String geoPoint, String cityId, String address,
                                          Observer<? super GetStringResult> o) {
        ServiceFactory.createWebService(List.class, token).addressEditPlace(pelak, addressId, geoPoint, cityId, address)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(o);
    }

    /**
     * Both delete methods send the pelak first and the id of the item second.
     */
    public static void deletePlaceContact(String token, String pelak, String contactId,
                                          Observer<? super GetStringResult> o) {
        ServiceFactory.createWebService(List.class, token).contactDeletePlace(pelak, contactId)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(o);
    }

    public static void deleteImagePlace(String token, String pelak, String uploadId,
                                        Observer<? super GetStringResult> o) {
        ServiceFactory.createWebService(List.class, token).deleteImagePlace(pelak, uploadId)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(o);
    }

    public static void getNewVersionProgram(String token, Observer<? super GetProgramResult> o) {
        String version = "";
        try {
            version = Beeyab.context.getPackageManager().getPackageInfo(Beeyab.context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Sends the fixed packageName and this install's versionName with the caller's token. The
        // data delivered is a ProgramModel.
        ServiceFactory.createWebService(List.class, token).getNewVersionProgram(packageName, version)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(o);
    }

    public static void sendCommentForProgram(String token, String comment,
                                             Observer<? super GetReportProgramResult> o) {
        // Only the comment text is sent. The data delivered is a ReportModel.
        ServiceFactory.createWebService(List.class, token).sendCommentForProgram(comment)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(o);
    }

    public static void getCurrentVersionProgram(String userCode, Observer<? super GetVersionCodeProgramResult> o) {
        try {
            String version = Beeyab.context.getPackageManager().getPackageInfo(Beeyab.context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // The request carries no values and no token. The data is a list of CurrentVersionModel.
        ServiceFactory.createWebService(List.class, "").getListCurrentVersionProgram()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(o);
    }

    public static void getAboutMe(Observer<? super GetAboutMe> o) {
        String version = "";
        try {
            version = Beeyab.context.getPackageManager().getPackageInfo(Beeyab.context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Sends the same packageName and version pair as getValidationCode, without a token.
        ServiceFactory.createWebService(List.class, "").getAboutMe(packageName, version)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(o);
    }

    /**
     * data holds the service's reply as a plain string, and many of the write methods above
     * deliver this type.
     */
    public class GetStringResult extends ServiceResault<String> {
    }

    public class GetAboutMe extends ServiceResault<AboutMeModel> {
    }

    public class GetProgramResult extends ServiceResault<ProgramModel> {
    }

    public class GetReportProgramResult extends ServiceResault<ReportModel> {
    }

    /**
     * Here and in GetSliderMain and GetListConbobox, data is a List rather than a single model.
     */
    public class GetVersionCodeProgramResult extends ServiceResault<List<CurrentVersionModel>> {
    }

    /**
     * RegisterUser and ChangePassword both carry a UserModel, and the two upload methods also
     * deliver RegisterUser.
     */
    public class RegisterUser extends ServiceResault<UserModel> {
    }

    public class ChangePassword extends ServiceResault<UserModel> {
    }

    public class GetSliderMain extends ServiceResault<List<ImageSliderModel>> {
    }

    public class GetCategoryMain extends ServiceResault<ListCategoryMainModel> {
    }

    public class GetProvinces extends ServiceResault<ListProvincesModel> {
    }

    public class GetInfoPlace extends ServiceResault<PlaceModel> {
    }

    public class GetListPlaceArroundMe extends ServiceResault<ListPlaceModel> {
    }

    public class GetSendCommnetResult extends ServiceResault<GetStringResult> {
    }

    public class GetCommnetList extends ServiceResault<ListCommentModel> {
    }

    public class GetListConbobox extends ServiceResault<List<DataComboboxModel>> {
    }


    /**
     * client_name is appended to the register call and to most list and read calls.
     */
    private static String client_name = "BiyabApp";
    /**
     * ClientId and Scope are sent only by registerUser and changePassword.
     */
    private static String ClientId = "YOUR_CLIENT_ID";
    private static String Scope ="biyab collectionAdmin";
    /**
     * getValidationCode, getNewVersionProgram and getAboutMe send this value with the version
     * name. It comes from this field, not from Beeyab.context.
     */
    private static String packageName ="net.biyab.app";
}
