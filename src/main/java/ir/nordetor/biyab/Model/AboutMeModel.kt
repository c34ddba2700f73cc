/*
 * Holds one mutable about text, which starts as an empty string.
 */
package ir.nordetor.biyab.Model

public class AboutMeModel {

 var about: String = ""

}
