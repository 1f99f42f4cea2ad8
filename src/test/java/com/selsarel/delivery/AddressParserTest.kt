package com.selsarel.delivery

import com.selsarel.delivery.AddressParser.Parsed
import com.selsarel.delivery.AddressParser.areaOf
import com.selsarel.delivery.AddressParser.merge
import com.selsarel.delivery.AddressParser.normalizePhone
import com.selsarel.delivery.AddressParser.parse
import org.junit.Assert.assertEquals
import org.junit.Test

class AddressParserTest {
    @Test fun labelledMessageKeepsRoadParenAndIgnoresRequestPhone() = assertEquals(
        Parsed("서울특별시 양천구 목동로 42 (신정동, 목동아파트)", "신정동 123-4", "101동 202호",
            "010-1234-5678", "문 앞에 두세요 010-9999-8888"),
        parse("주소: 서울특별시 양천구 목동로 42 (신정동, 목동아파트)\n지번: 신정동 123-4\n상세: 101동 202호\n" +
            "요청사항: 문 앞에 두세요 010-9999-8888\n연락처: 010-1234-5678"))

    @Test fun unlabelledMessageSendsDongHoToDetailAndLiftsJibun() = assertEquals(
        Parsed("서울 마포구 서교동 395-12", "", "101동 1203", "010-2222-3333", "벨 누르지 말고 노크"),
        parse("101동 1203\n서울 마포구 서교동 395-12\n01022223333\n벨 누르지 말고 노크"))

    @Test fun unlabelledCallRequestKeepsItsFirstWord() =
        assertEquals("전화 주시면 나갈게요", parse("서울 마포구 서교동 395-12\n전화 주시면 나갈게요").request)

    @Test fun normalizePhoneFormats() {
        assertEquals("010-1234-5678", normalizePhone("01012345678"))
        assertEquals("02-123-4567", normalizePhone("021234567"))
        assertEquals("02-1234-5678", normalizePhone("0212345678"))
        assertEquals("0507-1234-5678", normalizePhone("050712345678"))
    }

    @Test fun mergeKeepsDetailOnlyForSameAddress() {
        val old = Parsed("서울 마포구 서교동 395-12", "", "101동 1203", "010-2222-3333", "노크")
        assertEquals(old.copy(request = "노크 / 천천히 와주세요"), merge(old, "서울 마포구 서교동 395-12\n천천히 와주세요"))
        assertEquals(Parsed("경기 성남시 분당구 판교역로 235", "", "", "010-2222-3333", ""),
            merge(old, "경기 성남시 분당구 판교역로 235"))
    }

    @Test fun areaOfPrefersParenthesisedDong() {
        assertEquals("양천구 신정동", areaOf("서울특별시 양천구 목동로 42 (신정동, 목동아파트)"))
        assertEquals("마포구 서교동", areaOf("서울 마포구 서교동 395-12"))
    }
}
