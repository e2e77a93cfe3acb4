/*
 * Feeds a RecyclerView with one row per entry of the given pollution list. Each row inflates
 * R.layout.pollutant without attaching it to the parent, and a holder keeps that row's two
 * TextViews.
 */
package com.fenvalix.air.domain

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fenvalix.air.R

class PollutionAdapter(public var place: Place, public var pollution: List<Pollution>) : RecyclerView.Adapter<PollutionAdapter.PollutionViewHolder>() {


    /**
     * Looks up the pollutant and value views once when the row is created, so binding can reuse
     * them.
     */
    class PollutionViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val pollutant: TextView = v.findViewById<TextView>(R.id.pollutant)
        val value: TextView = v.findViewById<TextView>(R.id.value)

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PollutionViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.pollutant, parent, false)
        return PollutionViewHolder(v)
    }

    override fun getItemCount() = pollution.size

    override fun onBindViewHolder(viewHolder: PollutionViewHolder, position: Int) {
    }

}
