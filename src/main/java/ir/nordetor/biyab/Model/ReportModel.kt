/*
 * Carries a single id string, empty by default, with no other fields.
 */
package ir.nordetor.biyab.Model

class ReportModel{

    var id: String = ""
}
