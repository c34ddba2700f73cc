/*
 * Keeps average and count as strings, not numbers, both empty until assigned.
 */
package ir.nordetor.biyab.Model

class RateModel{

    var average: String = ""
    var count: String = ""
}
