package com.draverio.deen360.wear

// Label slot 3.
class RingLabel3Source : RingLabelSource(3)
