ch1 segment 0
