package com.draverio.deen360.wear

// Label slot 2.
class RingLabel2Source : RingLabelSource(2)
