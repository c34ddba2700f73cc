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
 * the caller's user_browser or token, or "" where none is passed. Each method runs the call on a
 * new thread and delivers results to the observer on the Android main thread. Methods return at
 * once, and failures reach the observer's onError. Because every call starts its own thread,
 * bursts of calls are not pooled.
 */
public class ServiceHelper {

    public static void getValidationCode(String nationalCode,
                                         Observer<? super GetStringResult> o) {
        // If the lookup fails, version stays "" and the request is still sent with an empty
        // version.
        String version = "";
        try {
            version = Beeyab.context.getPackageManager().getPackageInfo(Beeyab.context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // This sends the fixed packageName constant, not Beeyab.context.getPackageName(). The two
        // need not match.
        ServiceFactory.createWebService(List.class, "").validationCode(nationalCode, packageName, version)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(o);
    }

    /**
     * client_name is sent after ClientId and Scope, in the order the service expects.
     */
    public static void getResultRegisterUser(String token, String key,
                                             Observer<? super RegisterUser> o) {
        ServiceFactory.createWebService(List.class, "").registerUser(token, key, ClientId, Scope, client_name)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(o);
    }

    public static void getResultChangePassword(String oldPassword, String newPassword, String token,
                                               Observer<? super ChangePassword> o) {
        // The service method takes newPassword before oldPassword, the reverse of this method's
        // parameters. Keep the two aligned if either signature changes.
        ServiceFactory.createWebService(List.class, token).changePassword(newPassword, oldPassword, ClientId, Scope)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(o);
    }

    public static void getListSliderMain(String user_browser, String lng, Observer<? super GetSliderMain> o) {
        ServiceFactory.createWebService(List.class, user_browser).getSliderMain(lng)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(o);
    }

    public static void getListCategoryMain(Observer<? super GetCategoryMain> o) {
        ServiceFactory.createWebService(List.class, "").getCategoryMain()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(o);
    }

    public static void getListAllCategory(String lat, Observer<? super GetCategoryMain> o) {
        // The first argument is fixed at "1" here and at "2" in getListAllCategoryLevel2.
        ServiceFactory.createWebService(List.class, "").getAllCategory("1", lat, client_name)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(o);
    }

    public static void getListAllCategoryLevel2(String level, String categoryId, Observer<? super GetCategoryMain> o) {
        // The caller's level goes second, after the fixed "2".
        ServiceFactory.createWebService(List.class, "").getAllCategoryLevel2("2", level, categoryId, client_name)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(o);
    }

    public static void getLocations(String lat, String lng, String date, Observer<? super GetProvinces> o) {
        ServiceFactory.createWebService(List.class, "").getLocations(lat, lng, date)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(o);
    }

    /**
     * The service method name is used as it stands.
     */
    public static void changeLocation(String user_browser, String province, String city,
                                      Observer<? super GetStringResult> o) {
        ServiceFactory.createWebService(List.class, user_browser).cahngeLocation(province, city)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(o);
    }

    public static void getListPlaceArroundMe(String user_browser, String id, String firstdate,
                                             Observer<? super GetListPlaceArroundMe> o) {
        ServiceFactory.createWebService(List.class, user_browser).getListPlaceArroundMe(id, firstdate, client_name)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(o);
    }

    public static void getListPlaceArroundMeFilter(String user_browser, String id,
                                                   String firstdate, String placetype, String rate,
                                                   String havecomment, String havepic, String havecall,
                                                   String page, Observer<? super GetListPlaceArroundMe> o) {
        // client_name is inserted third, between firstdate and placetype. The service's argument
        // order differs from this method's.
        ServiceFactory.createWebService(List.class, user_browser).getListPlaceArroundMeFilter(id, firstdate, client_name, placetype, rate, havecomment, havepic, havecall, page)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(o);
    }

    public static void editProfile(String user_browser, String state, String username,
                                   String firstname, String lastname, String email, Observer<? super GetStringResult> o) {

        ServiceFactory.createWebService(List.class, user_browser).getResponseEditProfile(state, username, firstname, lastname, email)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(o);
    }

    public static void getCommnetList(String user_browser, String limit, String loc_place_id,
                                      String firstdate, String offset,
                                      Observer<? super GetCommnetList> o) {
        // limit and offset page the list. client_name and the fixed "medium" are appended after
        // the caller's values.
        ServiceFactory.createWebService(List.class, user_browser).getCommentList(limit, loc_place_id, firstdate, offset, client_name, "medium")
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(o);
    }

    public static void sendCommnet(String user_browser, String loc_place_id, String id, String state,
                                   Observer<? super GetSendCommnetResult> o) {
        ServiceFactory.createWebService(List.class, user_browser).sendComment(loc_place_id, id, state)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(o);
    }

    public static void getInfoPlace(String user_browser, String id, Observer<? super GetInfoPlace> o) {
        ServiceFactory.createWebService(List.class, user_browser).getInfoPlace(id, client_name)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(o);
    }

    public static void stepRegisterPlace1(String user_browser, String system, String lng,
                                          Observer<? super GetInfoPlace> o) {
        ServiceFactory.createWebService(List.class, user_browser).registerPlaceStep1(system, lng)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(o);
    }

    public static void stepRegisterPlace2(String user_browser, String system, String lng, String address, String website,
                                          Observer<? super GetInfoPlace> o) {
        ServiceFactory.createWebService(List.class, user_browser).registerPlaceStep2(system, lng, address, website)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(o);
    }

    public static void stepRegisterPlace3(String user_browser, String system, String lng, String grouped_id, String location_id,
                                          Observer<? super GetInfoPlace> o) {
        ServiceFactory.createWebService(List.class, user_browser).registerPlaceStep3(system, lng, grouped_id, location_id)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(o);
    }


    public static void getResultOwnerPlace(String user_browser, String loc_place_id,
                                           Observer<? super GetStringResult> o) {
        ServiceFactory.createWebService(List.class, user_browser).ownerPlace(loc_place_id)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(o);
    }

    public static void getListConbobox(String grouped_id, Observer<? super GetListConbobox> o) {
        ServiceFactory.createWebService(List.class, "").getDataCombobox(grouped_id)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(o);
    }

    public static void getListMyComment(String user_browser, String firstdate,
                                        Observer<? super GetListPlaceArroundMe> o) {
        // user_browser goes as a request parameter here, and the factory gets "". Swapping them
        // changes which slot the server reads it from.
        ServiceFactory.createWebService(List.class, "").getListCommentMe(user_browser, client_name, firstdate, "medium")
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(o);
    }

    public static void getListMyPlace(String user_browser, String state, String lng,
                                      Observer<? super GetListPlaceArroundMe> o) {
        // As in getListMyComment, user_browser is a parameter, not the factory's second argument.
        ServiceFactory.createWebService(List.class, "").getListPlaceMe(user_browser, client_name, state, lng)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(o);
    }

    public static void getResultSendRate(String user_browser, String loc_place_id, String state,
                                         Observer<? super GetStringResult> o) {
        ServiceFactory.createWebService(List.class, user_browser).sendRate(loc_place_id, state)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(o);
    }

    public static void uploadImageProfile(String user_browser, String mainFileId, String s,
                                          String state, File file,
                                          Observer<? super RegisterUser> o) {
        // The service maps these parts by position. Caption, s, state, file, "pic" and "1" must
        // stay in this order. mainFileId is sent outside the multipart parts.
        ServiceFactory.createWebService(List.class, user_browser).sendImageProfile(mainFileId,
                getRequest("عکس پرسنلی"),
                getRequest(s),
                getRequest(state),
                getFilePart(file, "files[]", null),
                getRequest("pic"),
                getRequest("1"))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(o);
    }

    public static void uploadImagePlace(String user_browser, String mainFileId, String id,
                                        String domain, String state, File file,
                                        Observer<? super RegisterUser> o) {
        // This uses the same part order as uploadImageProfile, but the flag part is "0" and
        // mainFileId goes last as a part. The place id is the leading argument.
        ServiceFactory.createWebService(List.class, user_browser).sendImagePlace(id,
                getRequest("عکس مکان"),
                getRequest(domain),
                getRequest(state),
                getFilePart(file, "files[]", null),
                getRequest("pic"),
                getRequest("0"),
                getRequest(mainFileId))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(o);
    }

    /**
     * Wraps a plain string as a form part so it can sit beside the file in one multipart request.
     */
    private static RequestBody getRequest(String s) {
        RequestBody ds1 = RequestBody.create(MultipartBody.FORM, s);
        return ds1;
    }

    /**
     * The file part is built only when itemView is null, which every caller here passes. The part
     * is named file1 and carries file.getName() as its filename. OkHttp reads the file when the
     * request is written, so the file must still exist until the upload runs.
     */
    private static MultipartBody.Part getFilePart(File file, String file1, View itemView) {
        RequestBody requestfile = null;
        if (itemView == null) {
            requestfile =
                    RequestBody.create(MediaType.parse("multipart/form-data"),
                            file);
        }
        MultipartBody.Part body = MultipartBody.Part.createFormData(file1, file.getName(), requestfile);
        return body;
    }

    public static void sendReportPlace(String user_browser, String fullname, String loc_place_id,
                                       String mobile, String email, Observer<? super GetStringResult> o) {
        ServiceFactory.createWebService(List.class, user_browser).sendReportPlace(fullname, loc_place_id, mobile, email)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(o);
    }

    public static void editFavoritCategory(String user_browser, String categoryes, String page,
                                           Observer<? super GetStringResult> o) {
        ServiceFactory.createWebService(List.class, user_browser).editFavoritUser(categoryes, page)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(o);
    }

    public static void updatePlace(String user_browser, String datasources, String id, String lng,
                                   Observer<? super GetStringResult> o) {
        ServiceFactory.createWebService(List.class, user_browser).editPlace(datasources, id, lng)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(o);
    }

    public static void updatePlaceAddress(String user_browser, String id, String lng,
                                          String work_time, String address, String childplacetypes,
                                          Observer<? super GetStringResult> o) {
        ServiceFactory.createWebService(List.class, user_browser).addressEditPlace(id, lng, work_time, address, childplacetypes)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(o);
    }

    public static void deletePlaceContact(String user_browser, String id, String lng,
                                          Observer<? super GetStringResult> o) {
        ServiceFactory.createWebService(List.class, user_browser).contactDeletePlace(id, lng)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(o);
    }

    public static void deleteImagePlace(String user_browser, String email, String mobile,
                                        Observer<? super GetStringResult> o) {
        ServiceFactory.createWebService(List.class, user_browser).deleteImagePlace(email, mobile)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(o);
    }

    /**
     * This sends the fixed packageName plus the installed versionName, or "" if the lookup failed.
     */
    public static void getNewVersionProgram(String user_browser, Observer<? super GetProgramResult> o) {
        String version = "";
        try {
            version = Beeyab.context.getPackageManager().getPackageInfo(Beeyab.context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        ServiceFactory.createWebService(List.class, user_browser).getNewVersionProgram(packageName, version)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(o);
    }

    public static void sendCommentForProgram(String user_browser, String comment,
                                             Observer<? super GetReportProgramResult> o) {
        ServiceFactory.createWebService(List.class, user_browser).sendCommentForProgram(comment)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(o);
    }

    public static void getCurrentVersionProgram(String lat, Observer<? super GetVersionCodeProgramResult> o) {
        try {
            String version = Beeyab.context.getPackageManager().getPackageInfo(Beeyab.context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        ServiceFactory.createWebService(List.class, "").getListCurrentVersionProgram()
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(o);
    }

    /**
     * This sends the same package and version pair as getNewVersionProgram, with no user token.
     */
    public static void getAboutMe(Observer<? super GetAboutMe> o) {
        String version = "";
        try {
            version = Beeyab.context.getPackageManager().getPackageInfo(Beeyab.context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        ServiceFactory.createWebService(List.class, "").getAboutMe(packageName, version)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(o);
    }

    /**
     * Each subclass fixes T so the response maps onto a concrete model type.
     */
    public class GetStringResult extends ServiceResault<String> {
    }

    public class GetAboutMe extends ServiceResault<AboutMeModel> {
    }

    public class GetProgramResult extends ServiceResault<ProgramModel> {
    }

    public class GetReportProgramResult extends ServiceResault<ReportModel> {
    }

    public class GetVersionCodeProgramResult extends ServiceResault<List<CurrentVersionModel>> {
    }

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

    /**
     * data here is itself a state/description/data envelope, so the string result sits one level
     * down.
     */
    public class GetSendCommnetResult extends ServiceResault<GetStringResult> {
    }

    public class GetCommnetList extends ServiceResault<ListCommentModel> {
    }

    public class GetListConbobox extends ServiceResault<List<DataComboboxModel>> {
    }


    /**
     * client_name is added to several requests above. ClientId and Scope are sent by register and
     * change-password calls.
     */
    private static String client_name = "BiyabApp";
    private static String ClientId = "YOUR_CLIENT_ID";
    private static String Scope ="biyab collectionAdmin";
    /**
     * This is the value sent as the package name, independent of the installed package id.
     */
    private static String packageName ="net.biyab.app";
}
