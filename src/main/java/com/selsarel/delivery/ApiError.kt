package com.selsarel.delivery

/**
 * 서버가 거부했거나 연결에 실패했을 때 화면에 보여줄 메시지를 담는 예외.
 */
class ApiError(message: String) : Exception(message)
