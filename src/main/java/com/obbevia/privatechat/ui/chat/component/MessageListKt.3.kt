package com.obbevia.privatechat.ui.chat.component
