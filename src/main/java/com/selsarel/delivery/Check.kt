package com.selsarel.delivery

/**
 * 주소 확인 상태.
 */
sealed interface Check {
    /**
     * States without data are objects, so each is one shared instance.
     */
    data object None : Check
    data object Checking : Check
    /** 도로명·지번 주소와 좌표. */
    data class Found(val road: String, val jibun: String, val lat: Double, val lng: Double) : Check
    data object NotFound : Check
    /** 확인 요청이 실패했다. 주소가 없다는 뜻(NotFound)은 아니다. */
    data class Failed(val message: String) : Check
}
