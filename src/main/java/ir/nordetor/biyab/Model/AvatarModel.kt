/*
 * Holds an avatar's url and type as strings, both empty by default.
 */
package ir.nordetor.biyab.Model

public class AvatarModel {

  var url: String = ""
  var type: String = ""

}
