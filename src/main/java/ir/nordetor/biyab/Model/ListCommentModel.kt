/*
 * Wraps a list of comment records and a total kept as a string; records starts as null.
 */
package ir.nordetor.biyab.Model

public class ListCommentModel {

    var records: List<CommentModel>? = null
    var total: String = ""
}
