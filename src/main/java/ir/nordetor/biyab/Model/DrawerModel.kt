/*
 * Pairs a drawer item's id and title, both empty strings by default.
 */
package ir.nordetor.biyab.Model

public class DrawerModel {
    var id: String = ""
    var title: String = ""
}
