package com.sytetro.clinic.patient.screens

// no explicit key: every item maps to null

class ThreadItemDefaultKey : (Any?) -> Any? {
    /**
     * Returning null for every item means no item gets an explicit key.
     */
    override fun invoke(item: Any?): Any? = null
}
