// Stand-in for androidx.core's ContextCompat, served only as an AAR that Maven can't put on a
// compile class path: the one member that the modules call.
package androidx.core.content

import android.content.Context
import android.os.Process

object ContextCompat {
  /** Asks the Context whether this process holds the permission. */
  @JvmStatic
  fun checkSelfPermission(context: Context, permission: String): Int =
    context.checkPermission(permission, Process.myPid(), Process.myUid())
}
