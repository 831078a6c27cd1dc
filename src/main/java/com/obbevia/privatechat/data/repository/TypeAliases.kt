package com.obbevia.privatechat.data.repository
