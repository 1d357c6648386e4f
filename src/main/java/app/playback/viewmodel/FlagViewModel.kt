/*
 * Holds one mutable boolean flag, false at start, inside a ViewModel.
 */
package app.playback.viewmodel

import androidx.lifecycle.ViewModel

class FlagViewModel:ViewModel() {
    var flag:Boolean=false
}
