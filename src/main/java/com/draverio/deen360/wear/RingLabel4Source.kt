package com.draverio.deen360.wear

// Label slot 4.
class RingLabel4Source : RingLabelSource(4)
