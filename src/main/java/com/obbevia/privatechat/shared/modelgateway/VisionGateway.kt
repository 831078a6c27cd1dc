/*
 * Declares the suspending contract for sending one image-analysis request and receiving its
 * response.
 */
package com.obbevia.privatechat.shared.modelgateway

interface VisionGateway {
    suspend fun analyzeImage(request: VisionAnalyzeRequest): VisionAnalyzeResponse
}
