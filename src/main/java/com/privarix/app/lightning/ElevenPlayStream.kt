package com.privarix.app.lightning
