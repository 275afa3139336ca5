package com.draverio.deen360.wear

// Label slot 1.
class RingLabel1Source : RingLabelSource(1)
