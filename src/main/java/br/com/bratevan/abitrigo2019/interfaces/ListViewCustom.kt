package br.com.bratevan.abitrigo2019.interfaces

import android.content.Context
import android.util.AttributeSet
import android.widget.ListView

/**
 * ListView que mostra todas as suas linhas, para ser usada dentro de telas que rolam.
 */
class ListViewCustom(context: Context, attrs: AttributeSet?) : ListView(context, attrs) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // MAX_VALUE shr 2 is the largest size that fits the spec's size bits, so AT_MOST lets
        // every row be measured.
        val alturaTotal = MeasureSpec.makeMeasureSpec(Int.MAX_VALUE shr 2, MeasureSpec.AT_MOST)
        super.onMeasure(widthMeasureSpec, alturaTotal)
    }
}
