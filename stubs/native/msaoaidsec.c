/*
 * Stand-in for the MSA OAID SDK's native library libmsaoaidsec.so, which AppApplication loads at
 * process start. The Java stand-in in com.bun.miitmdid does the work, so this library is empty.
 */
