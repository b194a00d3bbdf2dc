// Stand-in for module streamsupport_all, which no registry serves: this library requires it but calls none of its types.
module streamsupport_all {
}
