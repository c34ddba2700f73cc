package ir.nordetor.biyab.UiWebServiceHelper;

import java.util.List;

import ir.nordetor.biyab.Model.PlaceModel;

/**
 * The methods of PlaceRequest.GetPlace, declared in Java so that its implementers may take the
 * lists and the place as nullable or not, and the lists as List or MutableList.
 */
public interface GetPlaceListener {
    void getPlace(List<PlaceModel> records);

    void getMyCommentPlace(List<PlaceModel> records);

    void getInfoPlace(PlaceModel placeModel);
}
