/*
 * Defines news topics, each pairing a display label with three space-separated keyword query
 * strings, and maps a stored enum name back to its topic.
 */
package com.obbevia.privatechat.newspaper

enum class NewspaperTopic(
    val label: String,
    val searches: List<String>,
) {
    GENERAL(
        label = "综合",
        searches = listOf(
            "社会 民生 城市公共服务 文化",
            "科技 科研 工业 创新",
            "交通 能源 城市生活",
        ),
    ),
    TECHNOLOGY(
        label = "科技",
        searches = listOf(
            "科技 科研 新发现",
            "工业 制造 技术创新",
            "能源 通信 科技应用",
        ),
    ),
    SOCIETY(
        label = "社会",
        searches = listOf(
            "社会 民生 公共服务",
            "社区 医疗 教育",
            "交通 城市生活",
        ),
    ),
    ENTERTAINMENT(
        label = "娱乐",
        searches = listOf(
            "文化 娱乐 演出 展览",
            "电影 音乐 舞台 艺术",
            "文化产业 娱乐科技",
        ),
    ),
    LIFE(
        label = "生活",
        searches = listOf(
            "生活 旅游 城市",
            "饮食 健康 公共服务",
            "交通 社区 消费",
        ),
    );

    companion object {
        /**
         * Matches the exact, case-sensitive enum name, so an unknown, empty or lowercased value
         * such as "technology" falls back to GENERAL.
         */
        fun from(value: String): NewspaperTopic {
            return entries.firstOrNull { it.name == value } ?: GENERAL
        }
    }
}
