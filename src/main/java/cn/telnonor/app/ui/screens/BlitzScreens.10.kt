package cn.telnonor.app.ui.screens
