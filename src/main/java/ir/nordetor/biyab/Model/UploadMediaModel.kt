/*
 * Describes one media item by Uri, File or path string; uri and file start null, and every other
 * field starts as an empty string.
 */
package ir.nordetor.biyab.Model

import android.net.Uri
import java.io.File

class UploadMediaModel {

    var uri: Uri? = null

    var name: String = ""
    var file : File?= null
    var pathFile: String = ""
    var id: String = ""
    var formatFile: String = ""
    var link: String = ""
    var checkIconDelete: String = ""
}
