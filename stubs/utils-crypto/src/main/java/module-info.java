// Stand-in for module com.e1c.g5rt.utils.crypto, which no registry serves: this library requires it but calls none of its types.
module com.e1c.g5rt.utils.crypto {
}
