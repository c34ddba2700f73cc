/*
 * Holds client_id, scope and newPassword as strings, each empty by default.
 */
package ir.nordetor.biyab.Model

class UserModelTest{

    var client_id: String = ""
    var scope: String = ""
    var newPassword: String = ""

}
