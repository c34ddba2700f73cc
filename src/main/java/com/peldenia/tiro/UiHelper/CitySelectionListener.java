package com.peldenia.tiro.UiHelper;

import java.util.List;

import ir.nordetor.biyab.Model.ProvincesModel;

/**
 * The methods of CitiesSelection.CitySelectionInterface, declared in Java so that its
 * implementers may take the lists as List or MutableList.
 */
public interface CitySelectionListener {
    void fillProvince(List<ProvincesModel> provinceList);

    void fillCities(List<ProvincesModel> cityList);
}
