package com.draverio.deen360.wear

// Label slot 0.
class RingLabel0Source : RingLabelSource(0)
