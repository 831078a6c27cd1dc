/*
 * Works out which endpoint, key and model image analysis should use, from the chat and vision
 * settings. resolveVisionConfiguration makes the decision from plain string inputs. The
 * SettingsRepository extensions pass it the stored settings, and hasVisionConfiguration reduces
 * the result to its configured flag.
 */
@file:JvmName("VisionConfigurationKt")

package com.obbevia.privatechat.shared.modelgateway

import com.obbevia.privatechat.shared.network.ModelCapabilities
import com.obbevia.privatechat.shared.network.providers
import com.obbevia.privatechat.shared.settings.SettingsRepository

fun resolveVisionConfiguration(
    mode: String,
    chatProvider: String,
    chatModel: String,
    chatKey: String,
    visionProvider: String,
    visionEndpoint: String,
    visionKey: String,
    visionModel: String
): VisionConfiguration {
    // In auto mode the chat provider is reused only if its model accepts images. Otherwise
    // endpoint, key and model stay empty, so configured is false.
    return if (mode == "auto") {
        if (ModelCapabilities.supportsImages(chatProvider, chatModel)) {
            val chatCfg = providers[chatProvider]
            VisionConfiguration(
                provider = chatProvider,
                endpoint = chatCfg?.baseUrl.orEmpty(),
                apiKey = chatKey,
                model = chatModel
            )
        } else {
            VisionConfiguration(chatProvider, "", "", "")
        }
    } else {
        VisionConfiguration(
            provider = visionProvider,
            endpoint = visionEndpoint,
            apiKey = visionKey.ifBlank { chatKey },
            model = visionModel
        )
    }
}

fun SettingsRepository.effectiveVisionConfiguration(): VisionConfiguration =
    resolveVisionConfiguration(
        mode = visionMode,
        chatProvider = provider,
        chatModel = modelName,
        chatKey = apiKey,
        visionProvider = visionProvider,
        visionEndpoint = visionBaseUrl,
        visionKey = visionApiKey,
        visionModel = visionModelName
    )

fun SettingsRepository.hasVisionConfiguration(): Boolean =
    effectiveVisionConfiguration().configured
