package com.bralavan.screenreader.ui

import com.bralavan.screenreader.R

// Result of the entry menu: choice 0 edits the entry, any other choice
// deletes it by index and saves the dictionary.
internal class DictionaryDeleteEntry(
        private val more: More,
        private val index: Int,
) : (Int) -> Unit {
    /**
     * Any non-zero choice deletes, so a menu with more than two items would route every extra item
     * to deletion.
     */
    override fun invoke(choice: Int) {
        if (choice == 0) more.edit(index) else {
            val arr = more.dict()
            // The entry is removed at the stored index, so the index must still match the array
            // from dict().
            arr.remove(index)
            more.saveDict(arr)
            more.activity.toast(more.s(R.string.pr_deleted))
            more.activity.show()
        }
    }
}
