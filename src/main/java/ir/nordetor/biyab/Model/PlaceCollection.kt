/*
 * Holds a pelak and a name, both empty strings by default.
 */
package ir.nordetor.biyab.Model

public class PlaceCollection {
 var pelak: String = ""
 var name: String = ""
}
