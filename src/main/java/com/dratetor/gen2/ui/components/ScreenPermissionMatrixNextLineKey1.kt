package com.dratetor.gen2.ui.components
