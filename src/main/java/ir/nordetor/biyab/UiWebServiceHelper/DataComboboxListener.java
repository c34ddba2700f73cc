package ir.nordetor.biyab.UiWebServiceHelper;

import java.util.List;

import ir.nordetor.biyab.Model.DataComboboxModel;

/**
 * The method of RequestDataCombobox.GetDataCombobox, declared in Java so that its implementers
 * may take the list as List or MutableList.
 */
public interface DataComboboxListener {
    void getResponseCombobox(List<DataComboboxModel> response);
}
