/*
 * Turns a short buyer message into a ParsedIntent by rule, keeping no state beyond the lexicon
 * passed in. parse lowercases the text and rejects seller wording. It then runs three independent
 * probes: buy verbs, the longest matching category term and a price. Any hit yields an intent
 * whose confidence adds 0.4, 0.4 and 0.2 for them. Price extraction blanks numeral-looking
 * phrases, prefers numbers followed by 元/块/￥, and falls back to bare numbers only when a budget
 * word appears, with parseChineseOrArabicNumber turning each match into yuan.
 */
package com.jalrano.m2.intent

/**
 * 规则解析器（纯函数）。
 *
 * 能力：品类词典匹配、价码提取（中文数字 + 阿拉伯数字）、关键词数组抽取。
 * 命中返回 [ParsedIntent]，未命中返回 `null`。
 */
class RuleBasedIntentParser(
	private val categoryLexicon: Map<String, List<String>> = DEFAULT_LEXICON,
) : IntentParser {

	/**
	 * The category set is the lexicon's keys, so a custom lexicon changes it.
	 */
	override fun knownCategories(): Set<String> = categoryLexicon.keys

	override fun parse(text: String): ParsedIntent? {
		val raw = text.trim()
		if (raw.isEmpty()) return null
		if (raw.length > 200) return null // 只处理短消息
		// Lowercasing lets Latin terms such as iphone or macbook match whatever their case.
		val lower = raw.lowercase()

		// 卖家语义直接拦截
		if (SELL_VERBS.any { lower.contains(it) }) return null

		val hasBuyVerb = BUY_VERBS.any { lower.contains(it) }
		val category = matchCategory(lower)
		val price = extractPrice(lower)
		// At most 12 hints are kept, in KEYWORD_HINTS order rather than text order.
		val keywords = KEYWORD_HINTS.filter { lower.contains(it) }.take(12)

		// 品类、价码、买入动词均未命中时拒绝
		if (category == null && price == null && !hasBuyVerb) return null

		// Example: 想买iphone预算3000元 hits a buy verb, 手机 and 300000, giving 0.4 + 0.4 + 0.2 = 1.0.
		var conf = 0.0
		if (hasBuyVerb) conf += 0.4
		if (category != null) conf += 0.4
		if (price != null) conf += 0.2
		conf = conf.coerceIn(0.0, 1.0)

		return ParsedIntent(
			rawText = raw,
			category = category,
			maxPriceMinorUnits = price,
			keywords = keywords,
			confidence = conf,
			geohashPrecision = 0,
		)
	}

	private fun matchCategory(text: String): String? {
		var bestKey: String? = null
		var bestLen = -1
		for ((cat, terms) in categoryLexicon) {
			for (term in terms) {
				// Only a strictly longer term replaces the current best, so on equal length the
				// first term met in the lexicon's iteration order wins; 书桌 picks 家具 (length 2)
				// over 图书 via 书 (length 1).
				if (text.contains(term) && term.length > bestLen) {
					bestLen = term.length
					bestKey = cat
				}
			}
		}
		return bestKey
	}

	private fun extractPrice(text: String): Long? {
		// Replacing with a space splits the text, so 二手 can no longer be read as the numeral 二.
		val cleaned = NUMERAL_FALSE_FRIENDS.fold(text) { acc, garbage -> acc.replace(garbage, " ") }
		// 先取带单位的数字
		NUMBER_WITH_UNIT.findAll(cleaned).forEach { m ->
			val num = m.groupValues[1]
			val unit = m.groupValues.getOrNull(2) ?: ""
			if (num.isEmpty() || unit.isEmpty()) return@forEach
			parseChineseOrArabicNumber(num)?.let {
				// The first match in range is returned in minor units, yuan × 100; zero and
				// amounts above MAX_REASONABLE_YUAN are skipped in favour of later matches.
				if (it in 1..MAX_REASONABLE_YUAN) return (it * 100)
			}
		}
		// 无单位数字（强价格语义下才允许，单字中文数字跳过）
		if (PRICE_SIGNAL_WORDS.none { cleaned.contains(it) }) return null
		NUMBER_WITH_UNIT.findAll(cleaned).forEach { m ->
			val num = m.groupValues[1]
			// A lone Chinese numeral such as 一 is skipped, but a single Arabic digit is still
			// accepted; 预算两千五 reaches here and yields 2500 yuan, returned as 250000.
			if (num.isEmpty() || (num.length == 1 && !num[0].isDigit() && num[0] != '￥')) return@forEach
			parseChineseOrArabicNumber(num)?.let {
				if (it in 1..MAX_REASONABLE_YUAN) return (it * 100)
			}
		}
		return null
	}

	/** 阿拉伯或中文数字串（NUMBER_WITH_UNIT 第 1 组） → 数值；支持万/千/百/十。 */
	private fun parseChineseOrArabicNumber(s: String): Long? {
		// 纯阿拉伯数字串
		s.toLongOrNull()?.let { return it }
		if (s.isEmpty()) return null
		if (s.length > 1 && s[0].isDigit()) {
			val n = s.dropLast(1).toLongOrNull() ?: return null
			// Handles one unit after Arabic digits, e.g. 3千 → 3 × 1000 = 3000.
			return when (s.last()) { '十' -> n * 10; '百' -> n * 100; '千' -> n * 1000; '万' -> n * 10000; else -> null }
		}
		var total = 0L
		var section = 0L // 当前"万"以下段
		var lastUnit = 0L
		var consumed = false
		for (c in s) {
			val digit = CN_DIGITS[c]
			if (digit != null) {
				lastUnit = digit
			} else {
				// A unit with no digit before it counts as one, so 十五 is 10 + 5 = 15; at each 万
				// the section below it moves into total times 10000, and any other character makes
				// the whole string unparseable.
				when (c) {
					'十' -> { if (lastUnit == 0L) lastUnit = 1L; section += lastUnit * 10; lastUnit = 0L }
					'百' -> { if (lastUnit == 0L) lastUnit = 1L; section += lastUnit * 100; lastUnit = 0L }
					'千' -> { if (lastUnit == 0L) lastUnit = 1L; section += lastUnit * 1000; lastUnit = 0L }
					'万' -> { section += lastUnit; lastUnit = 0L; total += section * 10000; section = 0L }
					else -> return null
				}
			}
			consumed = true
		}
		if (!consumed) return null
		// A bare digit after 百, 千 or 万 takes the next lower place, as spoken: "两千五" is 2500, "一万二" is
		// 12000. After 零 it stays units: "三千零五" is 3005.
		val prev = if (s.length >= 2) s[s.length - 2] else ' '
		val tailScale = when (prev) { '百' -> 10L; '千' -> 100L; '万' -> 1000L; else -> 1L }
		return total + section + lastUnit * tailScale
	}

	companion object {
		/** 超过 1 亿元视为误判。 */
		const val MAX_REASONABLE_YUAN = 100_000_000L

		/**
		 * These are matched as plain substrings, so 卖 anywhere in the message, even inside a
		 * longer word, rejects it.
		 */
		val SELL_VERBS = listOf("卖", "出售", "转让", "出手", "甩", "出个", "出一台", "出一部", "出闲置", "出二手")
		val BUY_VERBS = listOf("买", "收", "找", "求购", "想要", "需要", "有没有")

		val KEYWORD_HINTS = listOf(
			"二手", "全新", "九成新", "八成新", "闲置", "现货",
		)

		/** 数量词误抽过滤——先从文本中剔除"二手"等数量词，避免被当作"2 手"价码。 */
		val NUMERAL_FALSE_FRIENDS = listOf(
			"二手", "三手", "百元店", "一日游", "一下子", "一下", "一并", "一共", "一再", "千万", "千万不要",
		)

		/** 强价格语义信号词——无此类上下文时不抽无单位价码（避免误判）。 */
		val PRICE_SIGNAL_WORDS = listOf(
			"预算", "不超过", "以内", "以下", "低于", "左右", "最多", "封顶", "上限",
			"价格", "价位", "出价", "元", "块", "￥",
		)

		/** 数字 + 可选单位（元/块/￥），数字部分可为阿拉伯数字或中文数字（零一二…万）。 */
		val NUMBER_WITH_UNIT = Regex("([0-9]+[十百千万]?|[零一二两三四五六七八九十百千万]+)\\s*(元|块|￥)?")

		/** 中文数字表（单字）。 */
		val CN_DIGITS: Map<Char, Long> = mapOf(
			'零' to 0L, '一' to 1L, '二' to 2L, '两' to 2L, '三' to 3L, '四' to 4L,
			'五' to 5L, '六' to 6L, '七' to 7L, '八' to 8L, '九' to 9L,
		)

		/**
		 * 默认品类词典。
		 * Key = 品类名，Value = 同义词列表（含品牌、俗称）。
		 */
		val DEFAULT_LEXICON: Map<String, List<String>> = mapOf(
			"手机" to listOf("手机", "iphone", "苹果手机", "安卓机", "智能机", "电话"),
			"电脑" to listOf("电脑", "笔记本", "laptop", "台式机", "主机", "macbook"),
			"平板" to listOf("平板", "ipad", "pad"),
			"相机" to listOf("相机", "单反", "微单", "镜头"),
			"家电" to listOf("空调", "冰箱", "洗衣机", "电视", "热水器", "微波炉"),
			"家具" to listOf("家具", "沙发", "桌子", "椅子", "床", "衣柜", "书桌"),
			"自行车" to listOf("自行车", "单车", "山地车", "公路车", "骑行"),
			"电动车" to listOf("电动车", "电瓶车", "电摩", "小电驴"),
			"图书" to listOf("书", "图书", "教材", "小说", "kindle"),
			"服饰" to listOf("衣服", "外套", "鞋", "球鞋", "包", "服饰"),
			"乐器" to listOf("吉他", "钢琴", "电子琴", "尤克里里", "乐器"),
			"母婴" to listOf("婴儿", "童车", "奶瓶", "母婴"),
			"工具" to listOf("工具", "电钻", "扳手", "五金"),
			"宠物" to listOf("宠物", "猫粮", "狗粮", "猫砂", "笼子"),
		)
	}
}
