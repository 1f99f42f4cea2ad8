package com.selsarel.delivery

/**
 * 복사해온 주소 텍스트를 "주소 / 지번 주소 / 상세 주소 / 전화번호 / 요청사항"으로 나눈다.
 *
 * - 주소: 도로명(OO로/길 + 번호)
 * - 지번 주소: OO동/OO리/OO가 + 번지
 * - 상세 주소: 동/호/층, 건물명 등
 * - 요청사항: 요청 라벨이 붙은 줄, 주세요/해줘 같은 문장, 어디에도 속하지 않는 줄
 */
object AddressParser {

    data class Parsed(val address: String, val jibun: String, val detail: String, val phone: String, val request: String)

    private val PHONE = Regex("""(?<![\d-])0\d{1,3}[\s.)-]*\d{3,4}[\s.-]*\d{4}(?![\d-])""")
    private val ROAD = Regex("""^(.*?[가-힣A-Za-z0-9]+(?:로|길)\s*\d+(?:-\d+)?)(?=$|[\s,(])""")
    private val JIBUN = Regex("""^(.*?[가-힣0-9]+(?:동|리|가)\s*(?:산\s*)?\d+(?:-\d+)?(?:\s*번지)?)(?=$|[\s,(번])""")
    // 특별시·광역시·특별자치시/도, "…도 " / "…시·군·구 " 토큰, 줄 머리의 시·도 약칭
    private val REGION = Regex("""(특별시|광역시|특별자치시|특별자치도|[가-힣]{1,4}도\s|[가-힣]{1,5}[시군구]\s|^(서울|부산|대구|인천|광주|대전|울산|세종|경기|강원|충북|충남|전북|전남|경북|경남|제주)\s)""")
    private val DETAIL = Regex("""(\d+\s*동|[A-Za-z가-힣]\s*동\s*\d|\d+\s*호|\d+\s*층|지하|옥탑|아파트|빌라|오피스텔|맨션|빌딩|타워|상가|호실)""")
    private val DETAIL_ONLY = Regex("""^[A-Za-z0-9가-힣]{0,14}\s*[A-Za-z0-9]+\s*동\s*\d+\s*호.*$|^[A-Za-z0-9]+\s*동\s*\d+$|^\d+\s*호.*$|^\d+\s*층.*$""")
    private val REQUEST_WORDS = Regex("""(주세요|해줘|해 줘|부탁|놓고|두고|눌러|노크|전화|연락|빼|말고|조심|천천히|않|마세요|주시|드려요|해요)""")

    private val LABEL_ADDR = Regex("""^\s*(배달\s*)?(주소|도로명(\s*주소)?|받는\s*곳|배송지|위치)\s*[:：]?\s*""")
    private val LABEL_JIBUN = Regex("""^\s*(지번(\s*주소)?|구\s*주소)\s*[:：]?\s*""")
    private val LABEL_DETAIL = Regex("""^\s*(상세\s*주소|상세|나머지\s*주소)\s*[:：]?\s*""")
    private val LABEL_PHONE = Regex("""^\s*(안심\s*번호|연락처|전화(\s*번호)?|휴대폰|고객\s*번호|손님\s*번호)\s*[:：]?\s*""")
    private val LABEL_REQ = Regex(
        "^\\s*(?:(?:가게|사장님|라이더|기사|배달\\s*기사)\\s*님?\\s*께|" +
            "(?:(?:가게|사장님|라이더|배달|기사님?)\\s*)?(?:요청\\s*사항|요청|전달\\s*사항|메모))\\s*[:：]?\\s*"
    )

    fun normalizePhone(raw: String): String {
        val m = PHONE.find(raw) ?: return ""
        val d = m.value.filter { it.isDigit() }
        return when {
            // 12-digit numbers starting with 050 split 4-4-4 and are checked before the generic
            // rules. Seoul 02 numbers keep a 2-digit prefix: "0212345678" becomes "02-1234-5678",
            // and a 9-digit one becomes "02-123-4567".
            d.startsWith("050") && d.length == 12 -> "${d.take(4)}-${d.substring(4, 8)}-${d.takeLast(4)}"
            d.startsWith("02") && d.length in 9..10 -> "02-${d.substring(2, d.length - 4)}-${d.takeLast(4)}"
            d.length == 11 -> "${d.take(3)}-${d.substring(3, 7)}-${d.takeLast(4)}"
            d.length == 10 -> "${d.take(3)}-${d.substring(3, 6)}-${d.takeLast(4)}"
            d.length == 12 -> "${d.take(4)}-${d.substring(4, 8)}-${d.takeLast(4)}"
            else -> m.value.trim()
        }
    }

    fun parse(text: String): Parsed {
        var address = ""
        var jibun = ""
        var detail = ""
        var phone = ""
        val req = mutableListOf<String>()

        // NBSP and tabs become plain spaces first so the \s-based patterns and whitespace
        // collapsing treat them like ordinary spaces.
        for (raw in text.replace('\u00A0', ' ').replace('\t', ' ').lines().map { it.trim() }.filter { it.isNotEmpty() }) {
            val reqLabel = LABEL_REQ.find(raw)
            if (reqLabel != null) {
                // Request-label lines are consumed whole before phone extraction, so a number
                // written inside a request never becomes the customer phone.
                val rest = raw.substring(reqLabel.range.last + 1).trim()
                if (rest.isNotEmpty()) req.add(rest)
                continue
            }
            // Only the first phone number found is kept, but every number is still stripped from
            // its line below.
            if (phone.isEmpty() && PHONE.containsMatchIn(raw)) phone = normalizePhone(raw)
            // 전화번호와 (번호가 있는 줄의) 전화 라벨을 뺀 나머지 텍스트는 일반 줄과 같은 방식으로 파싱한다.
            val withoutPhone = if (PHONE.containsMatchIn(raw)) LABEL_PHONE.replace(PHONE.replace(raw, " "), "") else raw
            val line = withoutPhone.replace(Regex("""\(\s*\)"""), " ")
                .replace(Regex("""\s{2,}"""), " ").trim(' ', ',', '/', '-', ':')
            if (line.isEmpty()) continue
            val jl = LABEL_JIBUN.find(line)
            if (jl != null) {
                val (head, tail) = split(line.substring(jl.range.last + 1).trim(), JIBUN)
                if (jibun.isEmpty()) jibun = head
                if (tail.isNotEmpty() && detail.isEmpty()) detail = tail
                continue
            }
            val dl = LABEL_DETAIL.find(line)
            if (dl != null) {
                val rest = line.substring(dl.range.last + 1).trim()
                if (rest.isNotEmpty()) detail = joinDetail(detail, rest)
                continue
            }
            val body = LABEL_ADDR.replace(line, "").trim()
            if (body.isEmpty()) continue
            when {
                // 도로명 주소는 처음 나온 줄 하나만 채택한다.
                address.isEmpty() && ROAD.containsMatchIn(body) && looksLikeAddress(body) -> {
                    val (head, tail) = split(body, ROAD)
                    address = head
                    if (tail.isNotEmpty()) detail = joinDetail(detail, tail)
                }
                // 동/호만 적힌 줄은 지번으로 보지 않는다.
                !DETAIL_ONLY.matches(body) && JIBUN.containsMatchIn(body) && looksLikeAddress(body) -> {
                    val (head, tail) = split(body, JIBUN)
                    if (jibun.isEmpty()) jibun = head
                    // 번지 뒤의 나머지는 도로명 주소가 없거나 상세 주소가 비어 있을 때만 상세 주소에 붙인다.
                    if (tail.isNotEmpty() && (address.isEmpty() || detail.isEmpty())) {
                        detail = joinDetail(detail, tail)
                    }
                }
                // A line goes to requests if it has request wording, lacks any detail marker, or
                // exceeds 40 characters; only short lines with a marker such as 호 or 층 become
                // detail.
                REQUEST_WORDS.containsMatchIn(body) || !DETAIL.containsMatchIn(body) || body.length > 40 -> req.add(body)
                else -> detail = joinDetail(detail, body)
            }
        }
        // 도로명 주소가 없으면 지번 주소를 주소 칸으로 올린다.
        if (address.isEmpty() && jibun.isNotEmpty()) {
            address = jibun
            jibun = ""
        }
        return Parsed(address, jibun, detail, phone, req.joinToString(" / "))
    }

    /**
     * 기존 파싱 결과에 새 메시지를 합친다. 주소가 바뀌면 기존 상세주소는 그 주소의 것이라
     * 끌고 가지 않는다. 안심번호는 새 메시지에 없을 때 기존 것을 유지한다.
     */
    fun merge(old: Parsed, text: String): Parsed {
        val n = parse(text)
        // Resending the same address does not count as a new address, so the old detail and
        // requests are kept.
        val newAddress = n.address.isNotBlank() && n.address != old.address
        return Parsed(
            address = if (n.address.isBlank()) old.address else n.address,
            jibun = if (newAddress) n.jibun else n.jibun.ifBlank { old.jibun },
            detail = if (n.detail.isNotBlank()) n.detail else if (newAddress) "" else old.detail,
            phone = n.phone.ifBlank { old.phone },
            request = (if (newAddress) listOf(n.request) else listOf(old.request, n.request))
                .filter { it.isNotBlank() }.distinct().joinToString(" / "),
        )
    }

    /**
     * A space is appended because REGION's "…도" and "…시/군/구" alternatives require trailing
     * whitespace; without it a region token ending the line would never match.
     */
    private fun looksLikeAddress(s: String) =
        REGION.containsMatchIn("$s ") || ROAD.containsMatchIn(s) || (JIBUN.containsMatchIn(s) && !DETAIL_ONLY.matches(s))

    private fun split(line: String, re: Regex): Pair<String, String> {
        val m = re.find(line) ?: return line to ""
        var head = m.groupValues[1].trim()
        // Group 1 is anchored at ^, so its length is also the offset where the remainder starts.
        var tail = line.substring(m.groupValues[1].length).trim().trimStart(',').trim()
        // 바로 뒤에 오는 괄호 부분은 주소 쪽에 붙인다.
        if (tail.startsWith("(")) {
            val end = tail.indexOf(')')
            // If the opening parenthesis is never closed, indexOf gives -1 and the tail is left
            // untouched.
            if (end > 0) {
                head += " " + tail.substring(0, end + 1)
                tail = tail.substring(end + 1).trim()
            }
        }
        return head to tail.trim(' ', ',', '/')
    }

    private fun joinDetail(a: String, b: String) = when {
        a.isBlank() -> b
        // A fragment already contained in the detail is not appended again, so repeated messages
        // do not duplicate it.
        a.contains(b) -> a
        else -> "$a $b"
    }

    /**
     * 접는 묶음 라벨용: 시/군/구 토큰과 괄호 안의 동(없으면 다음 토큰)까지.
     * "서울특별시 양천구 목동로 42 (신정동, …)" → "양천구 신정동"
     */
    fun areaOf(address: String): String {
        val paren = Regex("""\((.*?)\)""").find(address)?.groupValues?.get(1)
            ?.split(',')?.firstOrNull()?.trim().orEmpty()
        val stripped = address.replace(Regex("""\(.*?\)"""), " ").trim()
        val tok = stripped.split(Regex("""\s+"""))

        // Prefers the first 구/군 token, then a 시 token that is not the first token, then any 시
        // token; with none, the first two tokens are returned.
        val idx = tok.indexOfFirst { it.length >= 2 && (it.endsWith("구") || it.endsWith("군")) }
            .takeIf { it >= 0 }
            ?: tok.indexOfFirst { it.length >= 2 && it.endsWith("시") && it != tok.firstOrNull() }
                .takeIf { it >= 0 }
            ?: tok.indexOfFirst { it.length >= 2 && it.endsWith("시") }.takeIf { it >= 0 }
            ?: return tok.take(2).joinToString(" ")

        val city = tok[idx]
        // 괄호 첫 항목이 동/가/리/읍/면이면 그걸 붙이고, 아니면 숫자로 시작하지 않는 다음 토큰을 붙인다.
        if (paren.isNotEmpty() && paren.matches(Regex("""[가-힣0-9]+(동|가|리|읍|면)$"""))) return "$city $paren"
        // A next token starting with a digit is a building number, so only the district is
        // returned.
        val next = tok.getOrNull(idx + 1)?.takeIf { !it.first().isDigit() }
        return if (next != null) "$city $next" else city
    }
}
