/*
 * Holds one comment's id, text, user, date and url, each an empty string until set.
 */
package ir.nordetor.biyab.Model

public class CommentModel {

  var id: String = ""
  var text: String = ""
  var user: String = ""
  var date: String = ""
  var url: String = ""

}
