/*
 * Handles swipes on a RecyclerView of Timeline posts. Only the layoutContent view of
 * InicioFragment.ViewHolder is moved through ItemTouchHelper's default UI util, so the rest of the
 * row stays in place while it is swiped. A finished swipe goes to the listener together with the
 * adapter position. getSwipeDirs allows a swipe only when the row's post belongs to the logged-in
 * user, and it looks the post up in lista by adapter position.
 */
package br.com.bratevan.abitrigo2019.interfaces

import android.content.Context
import android.graphics.Canvas

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

import br.com.bratevan.abitrigo2019.bean.Timeline
import br.com.bratevan.abitrigo2019.ui.InicioFragment

class RecyclerItemTouchHelper(private val mcontext: Context, dragDirs: Int, swipeDirs: Int,
                              listaPost: ArrayList<Timeline>, private val listener: RecyclerItemTouchHelperListener)
                                : ItemTouchHelper.SimpleCallback(dragDirs, swipeDirs) {

    /**
     * getSwipeDirs indexes this list with adapter positions, so it must match the adapter's data
     * in order and size.
     */
    private var lista = listaPost

    interface RecyclerItemTouchHelperListener {

        fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int, position: Int)

    }

    override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {

        if (viewHolder != null){

            // The cast throws for any other ViewHolder type, so every row must be an
            // InicioFragment.ViewHolder.
            val viewForeground = (viewHolder as InicioFragment.ViewHolder).layoutContent
            ItemTouchHelper.Callback.getDefaultUIUtil().onSelected(viewForeground)
        }

    }

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {

            val viewForeground = (viewHolder as InicioFragment.ViewHolder).layoutContent

            ItemTouchHelper.Callback.getDefaultUIUtil().clearView(viewForeground)

    }

    override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {

            val viewForeground = (viewHolder as InicioFragment.ViewHolder).layoutContent

            ItemTouchHelper.Callback.getDefaultUIUtil().onDraw(c, recyclerView, viewForeground, dX, dY, actionState, isCurrentlyActive)

        }

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {

        // adapterPosition can be RecyclerView.NO_POSITION (-1) when the layout is pending; the
        // listener receives that value unchanged.
        listener.onSwiped(viewHolder, direction, viewHolder.adapterPosition)

    }

    override fun convertToAbsoluteDirection(flags: Int, layoutDirection: Int): Int {

        return super.convertToAbsoluteDirection(flags, layoutDirection)

    }

    override fun getSwipeDirs(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {


        val position = (viewHolder as InicioFragment.ViewHolder).adapterPosition
        // Rejects NO_POSITION and any index past the list's end. Returning 0 turns off swiping for
        // that row.
        if (position !in lista.indices) return 0

        val usuarioPost = lista[position].usuarioPost

        // The !! throws if a post has no usuarioPost. A new ClasseApoio is built on each call to
        // read the login id.
        if (usuarioPost!!.id != ClasseApoio(mcontext).idDeLogin()) {//se não for igual limpa
            return 0
        }

        return super.getSwipeDirs(recyclerView, viewHolder)

    }

    override fun onMove(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder
    ): Boolean {
        // Every move is reported as done, but neither lista nor the adapter is reordered here.
        return true
    }
}
