package com.melvomex.eid.ui

import androidx.appcompat.app.AppCompatActivity

class MainEidActivity : AppCompatActivity()
