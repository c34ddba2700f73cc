/*
 * Keeps app-wide mutable data in public static fields, so any class can read and replace shared
 * values such as selected categories, coordinates, the place being registered or edited, and
 * pending media. The values last as long as the process.
 */
package ir.nordetor.biyab.Tools;

import android.net.Uri;

import ir.nordetor.biyab.ListItem.RegisterPlace.MediaItem;
import ir.nordetor.biyab.Model.DataComboboxModel;
import ir.nordetor.biyab.Model.FavoritModel;
import ir.nordetor.biyab.Model.PlaceModel;
import ir.nordetor.biyab.Model.UploadMediaModel;
import ir.nordetor.biyab.UiWebServiceHelper.EditPlace;
import ir.nordetor.biyab.UiWebServiceHelper.RequestUser;

import java.util.ArrayList;
import java.util.List;

public class DataHolder {

    /**
     * Created eagerly at class load; getInstance always returns this object, which has no instance
     * fields of its own.
     */
    private static DataHolder ourInstance = new DataHolder();

    public static String categoryLevel1 = "";

    public static String categoryLevel2 = "";

    public static String pelakNewPlace = "";

    public static String downloadUrl = "";

    public static int currentPagerSelect = 0;

    public static int showCaseStep = -2;

    public static int checkRegisterPlace = 0;

    public static String lat = "";

    public static String lon = "";

    public static String currentLat = "";

    public static String currenLon = "";

    /**
     * mediaItem and uriImage start null, unlike the model fields below, which start as new empty
     * objects.
     */
    public static MediaItem mediaItem;

    public static Uri uriImage;

    public static Boolean checkOpenDrawer = false;

    public static Boolean checkOpenImageShowFragment = false;

    /**
     * These collections are created once and shared, so a change made through one reference is
     * seen by every reader of the field.
     */
    public static List<PlaceModel> listPlace = new ArrayList<>();

    public static ArrayList<FavoritModel> favoritCategoryyUser = new ArrayList<>();

    public static PlaceModel placeModel = new PlaceModel();

    public static PlaceModel editPlaceModel = new PlaceModel();

    public static UploadMediaModel uploadMedia = new UploadMediaModel();

    public static RequestUser requestUser = new RequestUser();

    public static EditPlace editPlace = new EditPlace();

    public static ArrayList<DataComboboxModel> listComboboxSocialNetwork = new ArrayList<>();

    public static DataHolder getInstance() {
        return ourInstance;
    }

    private DataHolder() {
    }
}
